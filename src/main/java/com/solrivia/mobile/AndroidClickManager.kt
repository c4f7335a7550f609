package com.solrivia.mobile

import android.content.Context
import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.ktx.openExternalLink

class AndroidClickManager(private val context: Context) : ClickManager {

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
