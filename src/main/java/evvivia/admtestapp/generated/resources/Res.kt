/*
 * Gives one entry point to this module's resources. readBytes and getUri add the module's
 * resource-folder prefix to a relative path before passing it to the Compose resource library.
 * Nested objects group the resource kinds.
 */
package evvivia.admtestapp.generated.resources

import org.jetbrains.compose.resources.ExperimentalResourceApi
import org.jetbrains.compose.resources.getResourceUri
import org.jetbrains.compose.resources.readResourceBytes

internal object Res {
  /**
   * Paths are relative to this module's resource folder, e.g. "files/a.txt" reads
   * "composeResources/evvivia.admtestapp.generated.resources/files/a.txt".
   */
  @ExperimentalResourceApi
  suspend fun readBytes(path: String): ByteArray = readResourceBytes("composeResources/evvivia.admtestapp.generated.resources/$path")

  /**
   * Uses the same path prefix as readBytes but returns a URI instead of loading bytes, so it does
   * not suspend.
   */
  @ExperimentalResourceApi
  fun getUri(path: String): String = getResourceUri("composeResources/evvivia.admtestapp.generated.resources/$path")

  /**
   * Empty holder objects for drawable, string, array, plurals and font resources; none declares
   * members.
   */
  @kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
  internal object drawable

  @kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
  internal object string

  @kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
  internal object array

  @kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
  internal object plurals

  @kotlin.OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
  internal object font

}
