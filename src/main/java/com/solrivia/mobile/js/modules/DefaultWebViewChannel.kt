package com.solrivia.mobile.js.modules

import android.webkit.JavascriptInterface
import android.webkit.WebView
import com.solrivia.mobile.ads.WebViewChannel
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive

/**
 * The channel between the JS bundle and the creatives' web views. A page posts with
 * `webViewChannel.postMessage(text)`, and the subscribed bundle gets `webViewChannel.onMessage(text)`.
 * A command from the bundle reaches every attached page as a `webViewChannelCommand` DOM event
 * whose detail is the command's props.
 */
class DefaultWebViewChannel : WebViewChannel {

    private val scope = CoroutineScope(Dispatchers.Main + SupervisorJob())
    private val webViews = mutableListOf<WebView>()
    private var subscriber: (suspend (script: String) -> Unit)? = null

    /** The object a page sees as `window.webViewChannel`; called on the page's JavaScript thread. */
    private inner class PageChannel {
        @JavascriptInterface
        fun postMessage(message: String) {
            scope.launch { subscriber?.invoke("webViewChannel.onMessage(${JsonPrimitive(message)});") }
        }
    }

    override fun attach(webView: WebView) {
        webViews += webView
        webView.addJavascriptInterface(PageChannel(), "webViewChannel")
    }

    override fun detach(webView: WebView) {
        webViews -= webView
    }

    /** The bundle subscribes to the pages' messages; a later subscription replaces this one. */
    suspend fun subscribe(onPayload: suspend (String) -> Unit, evaluateJavaScript: suspend (String) -> Unit) {
        subscriber = evaluateJavaScript
        onPayload("{}")
    }

    suspend fun sendCommand(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        val script = "window.dispatchEvent(new CustomEvent('webViewChannelCommand', {detail: $props}));"
        withContext(Dispatchers.Main) { webViews.forEach { it.evaluateJavascript(script, null) } }
        onPayload("{}")
    }

    fun close() {
        scope.cancel()
        subscriber = null
        webViews.clear()
    }
}
