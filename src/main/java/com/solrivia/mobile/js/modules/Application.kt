package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtSkadn
import kotlinx.serialization.json.JsonElement

/** The host app: opens urls for the bundle; props are `{url}`. */
interface Application {
    fun openUrl(props: JsonElement?, onPayload: suspend (String) -> Unit)
}

/** The store's product page and overlay for app-install ads. */
interface StoreKit {
    fun showProductPage(skadn: BidExtSkadn)
    fun dismissProductPage()
    fun trackImpression(skadn: BidExtSkadn)
    fun showOverlay(skadn: BidExtSkadn)
    fun dismissOverlay()
}

/** Install attribution of ad views and taps. */
interface AdAttributionKit {
    fun beginView(aak: BidExtAak)
    fun handleTap(aak: BidExtAak)
    fun endView()
}
