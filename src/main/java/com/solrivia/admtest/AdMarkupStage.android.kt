/*
 * Renders an ad request as either an inline banner view inside Compose or a fullscreen dialog,
 * chosen by the request type's fullscreen flag. Each path builds the ad from the request's scenes,
 * loads it, and reports progress as text through onEvent. Each path calls onReady once loading has
 * settled, whether it succeeded or failed. The fullscreen path also calls onClosed when the dialog
 * is dismissed or fails, and a new request replaces the previous view or dialog.
 */
package com.solrivia.admtest

import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.width
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.key
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.bannerads.BannerMraidJsInterface
import com.solrivia.mobile.interstitialads.AdDialog
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel

@Composable
fun AdMarkupStage(
    request: AdRenderRequest?,
    onEvent: (String) -> Unit,
    onClosed: () -> Unit,
    onReady: () -> Unit,
) {
    // A null request renders nothing and fires no callbacks.
    if (request == null) return
    if (request.type.fullscreen) FullscreenStage(request, onEvent, onClosed, onReady)
    else InlineStage(request, onEvent, onReady)
}

@Composable
private fun InlineStage(
    request: AdRenderRequest,
    onEvent: (String) -> Unit,
    onReady: () -> Unit,
) {
    val context = LocalContext.current
    // Keying on the request resets the remembered view and both effects, so a new request builds a
    // fresh AdView and the old one is destroyed through onDispose.
    key(request) {
        val adView = remember {
            AdView(
                context = context,
                scene = request.toScenes().first(),
                webViewChannel = DefaultWebViewChannel(),
                isInterstitial = false,
                mraidJsInterfaceProvider = { webView -> BannerMraidJsInterface(webView) },
            ).apply {
                onDisplayed = { onEvent("banner displayed") }
                onWebViewClick = { url ->
                    onEvent("banner click: $url")
                    AndroidClickManager(context).processClick(url, null)
                }
            }
        }

        // This runs once per keyed request, and onReady follows either load outcome.
        LaunchedEffect(Unit) {
            when (val res = adView.load()) {
                is AdView.LoadSuccess -> onEvent("banner loaded")
                is AdView.LoadFailure -> onEvent("banner load failed: ${res.error}")
            }
            onReady()
        }

        DisposableEffect(Unit) {
            // Any exception from destroy is swallowed so that disposal can finish.
            onDispose { runCatching { adView.destroy() } }
        }

        // The factory returns the remembered view, sized in dp from the request type's ad size.
        AndroidView(
            factory = { adView },
            modifier = Modifier
                .width(request.type.adSize.width.dp)
                .height(request.type.adSize.height.dp),
        )
    }
}

@Composable
private fun FullscreenStage(
    request: AdRenderRequest,
    onEvent: (String) -> Unit,
    onClosed: () -> Unit,
    onReady: () -> Unit,
) {
    val context = LocalContext.current
    // A new dialog is created per request and is tied to the application context.
    val dialog = remember(request) { AndroidAdDialog(context.applicationContext, DefaultWebViewChannel()) }
    // Leaving the stage, or a new request, dismisses the previous dialog and releases its views.
    DisposableEffect(dialog) { onDispose { dialog.dismiss() } }

    LaunchedEffect(request) {
        // The scene count comes from stages and bounds which scene a click may switch to.
        val sceneCount = request.stages.size
        val events = AdDialog.Events(
            onClick = { sceneIndex, elementIndex ->
                val next = sceneIndex + 1
                if (next < sceneCount && elementIndex == 0) {
                    onEvent("switch scene → $next")
                    dialog.switchScene(next)
                }
            },
            onWebViewClick = { _, url ->
                onEvent("click: $url")
                AndroidClickManager(context).processClick(url, null)
            },
            onError = { _, error -> onEvent("scene error: $error") },
        )

        when (val res = dialog.load(AdDialog.LoadProps(request.toScenes()), events)) {
            is AdDialog.LoadSuccess -> {
                onEvent("${request.type.title} loaded")
                dialog.show(
                    AdDialog.ShowProps(),
                    AdDialog.ShowEvents(
                        onDismiss = { onEvent("${request.type.title} closed"); onClosed() },
                        onVisible = { onEvent("${request.type.title} displayed"); onReady() },
                        onFailedToDisplay = { error -> onEvent("show error: $error"); onReady(); onClosed() },
                    ),
                )
            }
            is AdDialog.LoadFailure -> {
                onEvent("load failed: ${res.error}")
                // A load failure never shows the dialog, but it still signals ready and closed.
                onReady()
                onClosed()
            }
        }
    }
}
