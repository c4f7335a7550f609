package com.solrivia.mobile.ads

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.TextView
import com.solrivia.mobile.ads.scene.ButtonProps
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.ktx.dpToPx
import kotlin.coroutines.resume
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.serialization.encodeToString

/**
 * The view of one [WebViewScene]: an [AdWebView] showing the scene's html, with the scene's
 * buttons over it. The page gets `window.MRAID_ENV` from the scene's env and the MRAID bridge as
 * `window.mraidJsInterface`. A load that has not finished [LOAD_TIMEOUT_MS] after it started fails.
 */
@SuppressLint("ViewConstructor", "SetJavaScriptEnabled", "JavascriptInterface")
open class AdView(
    context: Context,
    private val scene: WebViewScene,
    private val webViewChannel: WebViewChannel,
    isInterstitial: Boolean,
    mraidJsInterfaceProvider: (WebView) -> BaseMraidJsInterface,
) : FrameLayout(context) {

    sealed class LoadResult
    data class LoadSuccess(val view: AdView) : LoadResult()
    data class LoadFailure(val error: String) : LoadResult()

    /** A button of the scene was clicked; the argument is its index in the scene's buttons. */
    var onClick: ((button: Int) -> Unit)? = null
    var onCloseClick: (() -> Unit)? = null
    /** The user opened a link of the creative (a tapped link or MRAID open). */
    var onWebViewClick: ((url: String) -> Unit)? = null
    var onSwitchScene: ((scene: Int) -> Unit)? = null
    /** Fires once, when the loaded view is first attached to a window. */
    var onDisplayed: (() -> Unit)? = null

    private val mainHandler = Handler(Looper.getMainLooper())
    private val webView = AdWebView(context)
    private val webViewClient = AdWebViewClient(LOAD_TIMEOUT_MS)
    private val mraidJsInterface = mraidJsInterfaceProvider(webView)
    private val buttons: List<Pair<TextView, ButtonProps>>
    private var isLoaded = false
    private var isDisplayed = false

    init {
        webView.settings.javaScriptEnabled = true
        webView.settings.mediaPlaybackRequiresUserGesture = false
        webView.webViewClient = webViewClient
        webView.addJavascriptInterface(mraidJsInterface, MRAID_BRIDGE_NAME)
        webViewChannel.attach(webView)
        addView(webView, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        webViewClient.onOpenExternalLink = { url -> onWebViewClick?.invoke(url) }
        // The bridge is called on the page's JavaScript thread.
        mraidJsInterface.onClose = { mainHandler.post { onCloseClick?.invoke() } }
        mraidJsInterface.onOpen = { url -> if (url != null) mainHandler.post { onWebViewClick?.invoke(url) } }
        val size = dpToPx(if (isInterstitial) 48 else 24, context).toInt()
        buttons = scene.buttons.mapIndexed { index, props ->
            val close = props.action == ButtonProps.Action.CLOSE
            val button = TextView(context).apply {
                text = if (close) "✕" else "›"
                gravity = Gravity.CENTER
                setTextColor(Color.WHITE)
                setBackgroundColor(0x80000000.toInt())
                visibility = GONE
                setOnClickListener { onButtonClick(index, props) }
            }
            addView(button, LayoutParams(size, size, Gravity.END or if (close) Gravity.TOP else Gravity.BOTTOM))
            button to props
        }
    }

    private fun onButtonClick(index: Int, props: ButtonProps) {
        onClick?.invoke(index)
        if (props.disableDefaultBehavior) return
        when (props.action) {
            ButtonProps.Action.CLOSE -> onCloseClick?.invoke()
            ButtonProps.Action.SWITCH_SCENE -> props.scene?.let { onSwitchScene?.invoke(it) }
        }
    }

    /** Loads the scene's page (on Main); answers once the page finished, failed or timed out. */
    suspend fun load(): LoadResult = suspendCancellableCoroutine { cont ->
        webViewClient.onFinishLoading = {
            isLoaded = true
            mraidJsInterface.onReady()
            if (cont.isActive) cont.resume(LoadSuccess(this))
            // Posted, so the caller hears of the load before the display.
            mainHandler.post(::reportDisplayed)
        }
        webViewClient.onError = { error -> if (cont.isActive) cont.resume(LoadFailure(error)) }
        val env = scene.env?.let { "<script>window.MRAID_ENV = ${defaultJson.encodeToString(it)};</script>" }.orEmpty()
        webView.loadDataWithBaseURL(scene.baseUrl, env + scene.html, "text/html", "utf-8", null)
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        mainHandler.post(::reportDisplayed)
    }

    /** Reports the display once loaded and attached, and starts the buttons' delays. */
    private fun reportDisplayed() {
        if (!isLoaded || isDisplayed || !isAttachedToWindow) return
        isDisplayed = true
        onDisplayed?.invoke()
        buttons.forEach { (button, props) -> mainHandler.postDelayed({ button.visibility = VISIBLE }, props.visibleDelayMs) }
    }

    /** Stops the pending callbacks and releases the web view. */
    fun destroy() {
        mainHandler.removeCallbacksAndMessages(null)
        webViewChannel.detach(webView)
        webView.release()
    }

    companion object {
        const val LOAD_TIMEOUT_MS = 10_000L
        private const val MRAID_BRIDGE_NAME = "mraidJsInterface"
    }
}
