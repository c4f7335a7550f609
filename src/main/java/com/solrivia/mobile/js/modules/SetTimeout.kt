/*
 * Lets script code wait before getting a reply: setTimeout decodes an optional delay from JSON,
 * waits that long inside the work passed to bridgeLaunch, then sends an empty JSON object through
 * onPayload. close cancels the IO scope that is handed to bridgeLaunch.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

class SetTimeout : ClosableModule {
    private val coroutineScope = CoroutineScope(Dispatchers.IO + CoroutineName("JsSetTimeout") + SupervisorJob())

    @Serializable
    data class SetTimeoutProps(
        val milliseconds: Long? = null,
    )

    fun setTimeout(
        props: JsonElement?,
        onPayload: suspend (String) -> Unit,
    ): Job = bridgeLaunch(coroutineScope, onPayload) {
        val setTimeoutProps = props?.let { defaultJson.decodeFromJsonElement<SetTimeoutProps?>(it) }
        // A missing props object, a null decoded value or a null milliseconds field skips the
        // wait, so the reply is sent at once.
        setTimeoutProps?.milliseconds?.let { delay(it) }
        onPayload("{}")
    }

    override fun close() {
        coroutineScope.cancel("SetTimeout closed")
    }
}
