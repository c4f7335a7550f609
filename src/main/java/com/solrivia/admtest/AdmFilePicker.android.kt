/*
 * Lets a composable open the system file picker and read the chosen file as UTF-8 text.
 * rememberAdmFilePicker returns a function that launches the picker for any MIME type. When a file
 * is chosen, it is read off the main thread and a Picked or Failed result is passed to onResult.
 * queryName supplies the display name.
 */
package com.solrivia.admtest

import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.provider.OpenableColumns
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Let the user pick any file and deliver its UTF-8 decoded contents via [onResult].
 * The file is read on [Dispatchers.IO]; read errors are reported as [FilePickResult.Failed].
 */
@Composable
fun rememberAdmFilePicker(onResult: (FilePickResult) -> Unit): () -> Unit {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    val launcher = rememberLauncherForActivityResult(
        ActivityResultContracts.GetContent(),
    ) { uri ->
        if (uri == null) return@rememberLauncherForActivityResult // user cancelled
        // The coroutine belongs to the composition, so leaving it cancels any pending read and
        // onResult is not called.
        scope.launch {
            val res = withContext(Dispatchers.IO) {
                // Any exception, including a null stream, becomes Failed, with "read failed" used
                // when the message is null.
                runCatching {
                    val stream = context.contentResolver.openInputStream(uri)
                        ?: error("cannot open file")
                    // The whole file is held in memory, and use closes the stream even if reading
                    // throws.
                    val text = stream.bufferedReader(Charsets.UTF_8).use { it.readText() }
                    FilePickResult.Picked(name = context.queryName(uri), text = text)
                }.getOrElse { FilePickResult.Failed(it.message ?: "read failed") }
            }
            onResult(res)
        }
    }
    return { launcher.launch("*/*") }
}

private fun Context.queryName(uri: Uri): String {
    val cursor: Cursor? = contentResolver.query(
        uri, arrayOf(OpenableColumns.DISPLAY_NAME), null, null, null,
    )
    cursor?.use { c ->
        if (c.moveToFirst()) c.getString(0)?.let { return it }
    }
    // Used when there is no cursor, no first row, or a null name.
    return uri.lastPathSegment ?: "file"
}
