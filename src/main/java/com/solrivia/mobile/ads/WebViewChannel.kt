package com.solrivia.mobile.ads

import android.webkit.WebView

/** The channel between the JS bundle and the creatives' web views. */
interface WebViewChannel {
    /** Joins [webView] to the channel: its page may post messages, and commands reach it. */
    fun attach(webView: WebView)

    fun detach(webView: WebView)
}
