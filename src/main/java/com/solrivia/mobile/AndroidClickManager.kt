package com.solrivia.mobile

import android.content.Context
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.ktx.openExternalLink

class AndroidClickManager(private val context: Context) : ClickManager {

    /** The ad service that banner clicks are reported to ([click], [sendWebViewClickToBinson]). */
    private var adService: (() -> AdService)? = null

    internal constructor(context: Context, adService: () -> AdService) : this(context) {
        this.adService = adService
    }

    /** A button of the scene [sceneIndex] was clicked: reported as that scene's element click. */
    internal suspend fun click(sceneIndex: Int, button: Int) {
        adService?.invoke()?.onSceneElementClick(sceneIndex, button)
    }

    /** A link tapped in the scene's web view: opened with the scene's click options, reported as a scene click. */
    internal suspend fun sendWebViewClickToBinson(sceneIndex: Int, urlString: String?, scene: WebViewScene) {
        processClick(urlString, scene.clickBrowser, scene.aak, scene.skadn)
        adService?.invoke()?.onSceneClick(sceneIndex, urlString)
    }

    override fun processClick(
        url: String?,
        clickBrowser: BidExtClickBrowser?,
        aak: BidExtAak?,
        skadn: BidExtSkadn?
    ) {
        when(clickBrowser) {
            BidExtClickBrowser.NATIVE -> {
                url?.let { context.openExternalLink(url) }
            }

            else -> {
                if (!AndroidEmbeddedURLOpener.openUrl(context, url)) {
                    url?.let { context.openExternalLink(url) }
                }
            }
        }
    }
}
