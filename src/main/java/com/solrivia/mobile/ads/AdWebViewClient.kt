/*
 * Tracks the load of an ad page in a WebView and reports one outcome through callbacks. Success
 * goes through onFinishLoading when content is committed visible or the page finishes. Failure
 * goes through onError on a timeout or a lost render process. The isLoaded and isError flags are
 * shared by every path: whichever is set first wins, and later events return early. Failed
 * subresource requests are kept by host and status in a bounded set, so a timeout message can name
 * them. Navigations with a non-null view are consumed, and only those from a clicked AdWebView
 * reach onOpenExternalLink.
 */
package com.solrivia.mobile.ads

import android.graphics.Bitmap
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.util.Log
import android.webkit.RenderProcessGoneDetail
import android.webkit.WebResourceError
import android.webkit.WebResourceRequest
import android.webkit.WebResourceResponse
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * A null timeoutMsec disables the load timeout. A value is used both as the postDelayed delay and
 * in the timeout message.
 */
open class AdWebViewClient(private val timeoutMsec: Long? = null) : WebViewClient() {
    
    /**
     * Each callback is optional, and a null one skips notification.
     */
    var onStartLoading: (() -> Unit)? = null
    var onFinishLoading: (() -> Unit)? = null
    var onError: ((String) -> Unit)? = null
    var onOpenExternalLink: ((String) -> Unit)? = null

    /**
     * Neither flag is ever reset, so one instance reports at most one outcome.
     */
    private var isError: Boolean = false
    private var isLoaded: Boolean = false
    /**
     * Pending timeouts are never cancelled, so each one relies on the flag check in handleTimeout.
     */
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Insertion-ordered and deduplicated, so the message lists distinct host:code entries in the
     * order they were first seen.
     */
    private val resourceErrorList: LinkedHashSet<String> = linkedSetOf()

    override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
        if (view == null) {
            Log.e(TAG, "onPageStarted failed, WebView is null")
            return
        }
        try {
            super.onPageStarted(view, url, favicon)
            // Timers are scheduled only before the first successful load. Each onPageStarted
            // before then, such as one from a redirect, adds its own timer, and a timer that fires
            // after a load or an earlier error does nothing.
            if (!isLoaded) {
                timeoutMsec?.let { timeout ->
                    mainHandler.postDelayed({ handleTimeout(view, timeout) }, timeout)
                }
            }
            // Unlike the single-shot outcome callbacks, this fires on every page start, including
            // redirects and starts after a load.
            onStartLoading?.invoke()
        } catch (e: Exception) {
            Log.e(TAG, "onPageStarted failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    // Treats the page as loaded once its content becomes visible.
    override fun onPageCommitVisible(view: WebView?, url: String?) {
        super.onPageCommitVisible(view, url)
        if (view == null) {
            Log.e(TAG, "onPageCommitVisible failed, WebView is null")
            return
        }
        // This may come before or after onPageFinished, and markLoaded ignores whichever call
        // comes second.
        markLoaded()
    }

    private fun markLoaded() {
        // Returning on isError keeps a page that finishes after a timeout or render loss from also
        // reporting success.
        if (isLoaded || isError) return
        isLoaded = true
        onFinishLoading?.invoke()
    }

    private fun handleTimeout(view: WebView?, timeoutMs: Long) {
        // Only fire if we are still neither loaded nor failed after the timeout window.
        if (isLoaded || isError) return
        // Setting isError here silences later onPageFinished, onPageCommitVisible and render-gone
        // events.
        isError = true
        (view as? AdWebView)?.release()
        // Two recorded errors, cdn.example:404 and ads.example:-2, with a 5000 ms timeout give
        // "WebView load timed out in 5000 ms; failed=cdn.example:404,ads.example:-2". With none
        // recorded, the suffix is empty.
        val diag = resourceErrorList.takeIf { it.isNotEmpty() }?.let { "; failed=${it.joinToString(",")}" }.orEmpty()
        onError?.invoke("WebView load timed out in ${timeoutMs} ms$diag")
    }

    override fun onRenderProcessGone(view: WebView?, detail: RenderProcessGoneDetail?): Boolean {
        try {
            // This is null only when detail is null, and it appears in the error message as is.
            val crashed = detail?.didCrash()
            // A render loss after success is not reported, but the view is still released.
            if (!isLoaded && !isError) {
                isError = true
                onError?.invoke("WebView render process gone (didCrash=$crashed)")
            }
            (view as? AdWebView)?.release()
        } catch (e: Exception) {
            // best-effort
        }
        // Returning true reports the loss as handled to WebView, which otherwise ends the app
        // process.
        return true
    }

    override fun onReceivedError(view: WebView?, request: WebResourceRequest?, error: WebResourceError?) {
        super.onReceivedError(view, request, error)
        // Network errors and HTTP errors feed the same set. A null error records the code as "?".
        recordResourceError(request, error?.errorCode)
    }

    override fun onReceivedHttpError(view: WebView?, request: WebResourceRequest?, errorResponse: WebResourceResponse?) {
        super.onReceivedHttpError(view, request, errorResponse)
        recordResourceError(request, errorResponse?.statusCode)
    }

    @Suppress("DEPRECATION")
    private fun recordResourceError(request: WebResourceRequest?, code: Int?) {
        // Requests without a URL host are dropped.
        val host = request?.url?.host ?: return
        // Once 10 distinct entries are held, new ones are ignored. A duplicate never grows the
        // set.
        if (resourceErrorList.size < MAX_RESOURCE_ERRORS) resourceErrorList.add("$host:${code ?: "?"}")
    }

    override fun onPageFinished(view: WebView?, url: String?) {
        // Do not override an error state already set by the timeout/error paths.
        if (isError) return
        if (view == null) {
            Log.e(TAG, "onPageFinished failed, WebView is null")
            return
        }
        Log.d(TAG, "onPageFinished: $view")
        try {
            // Reset the background to transparent once loaded.
            markLoaded()
            view.setBackgroundColor(Color.TRANSPARENT)
        } catch (e: Exception) {
            Log.e(TAG, "onPageFinished failed for url: $url : ${Log.getStackTraceString(e)}")
        }
    }

    /**
     * Returns true for every non-null view, so the WebView never navigates itself. A URL is
     * forwarded only when the AdWebView reports isClicked, and other navigations are dropped.
     */
    @Deprecated("Deprecated in Java")
    override fun shouldOverrideUrlLoading(view: WebView?, url: String): Boolean {
        /*
         * This is needed to intercept ad clicks
         */
        Log.d(TAG, "shouldOverrideUrlLoading, url: $url")
        if (view == null) {
            Log.e(TAG, "shouldOverrideUrlLoading failed, WebView is null")
            // Returning false lets WebView load the URL itself.
            return false
        }
        try {
            val adWebView = (view as? AdWebView)?.takeIf { it.isClicked }
            if (adWebView != null) handleWebViewClick(url, adWebView)
        } catch (e: Exception) {
            Log.e(TAG, "shouldOverrideUrlLoading failed for url: $url : ${Log.getStackTraceString(e)}")
        }
        // An exception while forwarding still returns true, so the URL is not loaded.
        return true
    }

    private fun handleWebViewClick(url: String, adWebView: AdWebView) {
        onOpenExternalLink?.invoke(url)
    }

    companion object {
        private val TAG = AdWebViewClient::class.java.simpleName
        /**
         * Caps resourceErrorList so the timeout message stays bounded.
         */
        private const val MAX_RESOURCE_ERRORS = 10
    }
}
