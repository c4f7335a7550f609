package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.scene.WebViewScene

/** The full-screen [AdView] of one interstitial scene. */
internal fun InterstitialView(
    context: Context,
    scene: WebViewScene,
    webViewChannel: WebViewChannel,
): AdView = AdView(
    context = context,
    scene = scene,
    webViewChannel = webViewChannel,
    isInterstitial = true,
    mraidJsInterfaceProvider = { webView -> BaseMraidJsInterface(webView = webView) },
)
