package com.solrivia.mobile.bannerads

import android.webkit.WebView
import com.solrivia.mobile.ads.BaseMraidJsInterface

/** The MRAID bridge of a banner's web view. */
class BannerMraidJsInterface(webView: WebView) : BaseMraidJsInterface(webView)
