package com.solrivia.mobile

import android.webkit.WebView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView

/**
 * Keeps every web view a page is loaded into, so a test can play the renderer for it: ad views
 * load before a window holds them.
 */
@Implements(WebView::class)
class PageShadow : ShadowWebView() {
    @RealObject
    lateinit var page: WebView

    @Implementation
    override fun loadDataWithBaseURL(baseUrl: String?, data: String?, mimeType: String?, encoding: String?, historyUrl: String?) {
        super.loadDataWithBaseURL(baseUrl, data, mimeType, encoding, historyUrl)
        pages += page
    }

    companion object {
        val pages = mutableListOf<WebView>()
    }
}
