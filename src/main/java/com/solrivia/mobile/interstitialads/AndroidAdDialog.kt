/*
 * Adapts the AdDialog contract to Android: load turns each web-view scene into an InterstitialView
 * and keeps the load results in sceneResults, and show hands the loaded views to
 * InterstitialAdActivity. sceneResults is the state shared between calls. A successful load must
 * come before show. Dismiss or destroy release the views, and show then reports nothing loaded
 * until the next load.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.ktx.toColor

class AndroidAdDialog(
    private val context: Context,
    private val webViewChannel: WebViewChannel,
) : AdDialog {
    /**
     * Results of the last accepted load, one per web-view scene and in order; each success owns a
     * view that must be destroyed when it is replaced or released.
     */
    private var sceneResults: List<AdView.LoadResult> = emptyList()

    override suspend fun load(
        loadProps: AdDialog.LoadProps,
        events: AdDialog.Events,
    ): AdDialog.LoadResult {
        var results = emptyList<AdView.LoadResult>()
        // Results stay empty when scenes is null or holds no WebViewScene, which leads to the
        // "scenes is empty" failure. The index counts only WebViewScene entries, so it matches the
        // positions of the views list passed to the activity.
        loadProps.scenes?.let { scenes ->
            results = scenes.filterIsInstance<WebViewScene>().mapIndexed { index, it ->
                val view = InterstitialView(
                    context = context,
                    scene = it,
                    webViewChannel = webViewChannel
                ).apply {
                    onClick = {
                        events.onClick?.invoke(index, it)
                    }

                    onWebViewClick = {
                        events.onWebViewClick?.invoke(index, it)
                    }

                    // Lets a scene's view ask for a scene switch, which is forwarded to the
                    // running activity.
                    onSwitchScene = this@AndroidAdDialog::switchScene
                }

                view.load().apply {
                    // A failed scene is destroyed at once and reported through onError, but its
                    // failure result stays in the list so that it keeps its index.
                    if (this is AdView.LoadFailure) {
                        view.destroy()
                        events.onError?.invoke(index, this.error)
                    }
                }
            }
        }
        // Only the first scene decides the outcome. For [ok, fail] the load succeeds and keeps a
        // gap, while for [fail, ok] it fails and the loaded second view is destroyed.
        return if (results.isNotEmpty()) {
            when (val result = results.first()) {
                is AdView.LoadSuccess -> {
                    destroySceneViews()
                    sceneResults = results
                    AdDialog.LoadSuccess
                }

                is AdView.LoadFailure -> {
                    destroyViews(results)
                    // A failed load also discards any earlier load.
                    destroySceneViews()
                    AdDialog.LoadFailure(result.error)
                }

            }
        } else {
            destroySceneViews()
            AdDialog.LoadFailure("scenes is empty")
        }
    }

    private fun destroySceneViews() {
        destroyViews(sceneResults)
        sceneResults = emptyList()
    }

    private fun destroyViews(results: List<AdView.LoadResult>) {
        results.filterIsInstance<AdView.LoadSuccess>().forEach {
            // Each destroy is wrapped so that an exception from one view does not stop the rest
            // from being released.
            runCatching {
                it.view.destroy()
            }
        }
    }

    override fun show(
        props: AdDialog.ShowProps,
        events: AdDialog.ShowEvents,
    ) {
        if (sceneResults.isEmpty()) {
            events.onFailedToDisplay?.invoke("nothing loaded")
            return
        }

        // A failed scene keeps its place as null, so a switch reaches a scene by its index. For
        // scenes [ok, fail, ok], the third scene is views[2].
        val views = sceneResults.map {
            (it as? AdView.LoadSuccess)?.view
        }
        if (views.all { it == null }) {
            events.onFailedToDisplay?.invoke("nothing loaded")
            return
        }

        InterstitialAdActivity.start(
            context = context,
            views = views,
            props = InterstitialAdActivity.Props(
                preventClose = props.preventSystemClose,
                background = props.backgroundColor?.toColor(),
                showEvents = events
            )
        )
    }

    override fun switchScene(scene: Int) {
        InterstitialAdActivity.switchScene(scene)
    }

    override fun dismiss() {
        // The activity is closed before the views it showed are destroyed.
        InterstitialAdActivity.dismiss()
        destroySceneViews()
    }

    override fun destroy() {
        // Releases the views without closing the activity.
        destroySceneViews()
    }
}
