package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.escapeForJs
import java.io.ByteArrayOutputStream
import java.util.zip.GZIPOutputStream
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/** A bridge module that holds resources until the engine closes it. */
interface ClosableModule {
    fun close()
}

/**
 * Runs one bridge call on [scope]; a failure answers the script with an error payload instead of
 * reaching the scope.
 */
fun bridgeLaunch(
    scope: CoroutineScope,
    onPayload: suspend (String) -> Unit,
    block: suspend CoroutineScope.() -> Unit,
): Job = scope.launch {
    try {
        block()
    } catch (e: CancellationException) {
        throw e
    } catch (t: Throwable) {
        onPayload("{ error: `${escapeForJs(t.message ?: t::class.simpleName ?: "error")}` }")
    }
}

fun gzip(bytes: ByteArray): ByteArray =
    ByteArrayOutputStream().also { out -> GZIPOutputStream(out).use { it.write(bytes) } }.toByteArray()
