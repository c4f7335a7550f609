/*
 * Serves the bundle's openUrl call: the JSON props decode to an optional url, the embedded opener
 * tries it, and onPayload gets an empty object on success or an error object otherwise.
 */
package com.solrivia.mobile.js

import android.content.Context
import com.solrivia.mobile.AndroidEmbeddedURLOpener
import com.solrivia.mobile.js.modules.Application
import com.solrivia.mobile.js.modules.bridgeLaunch
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Opens the bundle's urls in a Custom Tab, on the main thread.
 */
class AndroidApplication(private val context: Context) : Application {
    @Serializable
    data class OpenUrlProps(val url: String? = null)

    /**
     * SupervisorJob keeps one failed launch from cancelling the scope for later calls.
     */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    override fun openUrl(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            // Null props or no url field give a null url, which is passed to the opener as is.
            val url = props?.let { defaultJson.decodeFromJsonElement(OpenUrlProps.serializer(), it) }?.url
            if (AndroidEmbeddedURLOpener.openUrl(context, url)) {
                onPayload("{}")
            } else {
                onPayload("{ error: `cannot open url` }")
            }
        }
    }
}
