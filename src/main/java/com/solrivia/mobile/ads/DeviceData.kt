package com.solrivia.mobile.ads

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.js.modules.AdAttributionKit
import com.solrivia.mobile.js.modules.StoreKit
import kotlinx.serialization.Serializable

/** The device as the bundle reports it in bid requests. */
@Serializable
data class DeviceData(
    val pixelRatio: Float,
    val screenWidth: Int,
    val screenHeight: Int,
    val make: String?,
    val model: String?,
    val hardware: String?,
    val os: String,
    val osVersion: String?,
    val language: String?,
    val userAgent: String?,
    val mccMnc: String?,
    val carrier: String?,
    val connectionType: Int?,
    val ifa: String?,
    val lmt: Boolean?,
    val appSetId: String?,
    val mediationSource: String? = null
)

interface DeviceDataService {
    suspend fun getDeviceData(): DeviceData

    /** The screen's width and height in dp. */
    fun getScreenVirtualWidthAndHeight(): Pair<Int, Int>
}

/** Android has no store kit: every call does nothing. */
class NoOpStoreKit : StoreKit {
    override fun showProductPage(skadn: BidExtSkadn) {}
    override fun dismissProductPage() {}
    override fun trackImpression(skadn: BidExtSkadn) {}
    override fun showOverlay(skadn: BidExtSkadn) {}
    override fun dismissOverlay() {}
}

/** Android has no ad attribution kit: every call does nothing. */
class NoOpAdAttributionKit : AdAttributionKit {
    override fun beginView(aak: BidExtAak) {}
    override fun handleTap(aak: BidExtAak) {}
    override fun endView() {}
}
