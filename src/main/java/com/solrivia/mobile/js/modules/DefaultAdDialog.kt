/*
 * Exposes an AdDialog to a JavaScript bridge. Each call decodes its JSON props, drives the dialog,
 * and replies through onPayload with "{}" on success or an object holding an escaped error string.
 * Dialog events are forwarded as script calls through evaluateJavaScript. All work, replies and
 * event forwarding alike, runs in one main-thread scope through bridgeLaunch; close cancels that
 * scope, so any event that fires afterwards launches a coroutine that never runs.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.interstitialads.AdDialog
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.decodeFromJsonElement

/** Manages an ad dialog and bridges its events back via evaluator lambdas. */
internal class DefaultAdDialog(
    private val adDialog: AdDialog,
) : AdDialogModule, ClosableModule {

    /**
     * SupervisorJob keeps one failed launch from cancelling its siblings, and the handler prints
     * uncaught exceptions instead of letting them propagate.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, throwable ->
            throwable.printStackTrace()
        },
    )

    override fun load(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (script: String) -> Unit,
    ) = bridgeLaunch(coroutineScope, onPayload) {
        // A decode failure is printed and mapped to null, so malformed props and absent props both
        // reach the same error reply below.
        val loadProps = if (props != null) try {
            defaultJson.decodeFromJsonElement<AdDialog.LoadProps?>(props)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        } else null
        if (loadProps == null) {
            onPayload("{ error: 'AdDialog.load: props is empty or invalid' }")
            return@bridgeLaunch
        }
        // Each callback launches its own coroutine on the shared scope because evaluateJavaScript
        // suspends; events can keep arriving long after this load call has replied.
        val events = AdDialog.Events(
            { scene, button ->
                coroutineScope.launch {
                    evaluateJavaScript("adDialog.fireClick(${scene}, ${button})")
                }
            },
            { scene, url ->
                coroutineScope.launch {
                    // A non-null value is escaped and wrapped in backticks as a JS template
                    // literal, while null is passed as the bare literal null.
                    val urlArg = if (url != null) "`${escapeForJs(url)}`" else "null"
                    evaluateJavaScript("adDialog.fireWebViewClick(${scene}, ${urlArg})")
                }
            },
            { scene, error ->
                coroutineScope.launch {
                    val errorArg = if (error != null) "`${escapeForJs(error)}`" else "null"
                    evaluateJavaScript("adDialog.fireWebViewError(${scene}, ${errorArg})")
                }
            },
        )
        // Only the load result decides the reply; later events never answer this call.
        when (val result = adDialog.load(loadProps, events)) {
            AdDialog.LoadSuccess -> onPayload("{}")
            is AdDialog.LoadFailure -> onPayload("{ error: `${escapeForJs(result.error)}` }")
        }
    }

    override fun show(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
        evaluateJavaScript: suspend (script: String) -> Unit,
    ) = bridgeLaunch(coroutineScope, onPayload) {
        // The show reply is sent from the second (or, on failure, the third) callback, not when show
        // returns, so the caller waits until one of them fires.
        adDialog.show(
            props?.let { defaultJson.decodeFromJsonElement<AdDialog.ShowProps?>(it) } ?: AdDialog.ShowProps(),
            AdDialog.ShowEvents({
                // This callback only notifies the script that the dialog closed and sends no reply
                // to the show call.
                coroutineScope.launch {
                    evaluateJavaScript("adDialog.fireDialogClose()")
                }
            },
            {
                coroutineScope.launch {
                    onPayload("{}")
                }
            },
            { error -> coroutineScope.launch { onPayload("{ error: `${escapeForJs(error)}` }") } }),
        )
    }

    override fun switchScene(
        props: JsonElement?,
        onPayload: suspend (payload: String) -> Unit,
    ) = bridgeLaunch(coroutineScope, onPayload) {
        val switchProps = if (props != null) try {
            defaultJson.decodeFromJsonElement<AdDialog.SwitchSceneProps?>(props)
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        } else null
        if (switchProps == null) {
            onPayload("{ error: 'AdDialog.switchScene: props is empty or invalid' }")
            return@bridgeLaunch
        }
        // The reply is sent once switchScene returns, with no check on whether the scene changed.
        adDialog.switchScene(switchProps.scene)
        onPayload("{}")
    }

    override fun dismiss(onPayload: suspend (payload: String) -> Unit) = bridgeLaunch(coroutineScope, onPayload) {
        adDialog.dismiss()
        onPayload("{}")
    }

    /**
     * Cancelling stops pending launches, including event forwarding queued by load and show.
     */
    override fun close() {
        coroutineScope.cancel("AdDialog closed")
    }
}
