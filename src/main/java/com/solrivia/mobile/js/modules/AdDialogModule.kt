/*
 * Declares the ad dialog's bridge calls, each returned as a launched Job: load and show take both
 * a payload callback and a script runner back into the engine, while switchScene and dismiss only
 * answer with a payload.
 */
package com.solrivia.mobile.js.modules

import kotlinx.coroutines.Job
import kotlinx.serialization.json.JsonElement

/** The `adDialog.*` methods of the JavaScript bridge; each answers through onPayload. */
interface AdDialogModule {
    fun load(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (script: String) -> Unit,
    ): Job

    fun show(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (script: String) -> Unit,
    ): Job

    fun switchScene(props: JsonElement?, onPayload: suspend (payload: String) -> Unit): Job

    fun dismiss(onPayload: suspend (payload: String) -> Unit): Job
}
