/*
 * Declares how an ad click is handed on: a url plus the bid's extensions.
 */
package com.solrivia.mobile

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.BidExtSkadn

/** Opens what an ad click leads to. */
interface ClickManager {
    /**
     * Only url has no default; the three bid extensions default to null.
     */
    fun processClick(
        url: String?,
        clickBrowser: BidExtClickBrowser? = null,
        aak: BidExtAak? = null,
        skadn: BidExtSkadn? = null
    )
}
