/*
 * Enumerates the four ad formats, pairing each title and segment label with an SDK ad size and a
 * fullscreen flag.
 */
package com.solrivia.admtest

import com.solrivia.mobile.ads.AdSize

enum class AdMarkupType(val title: String, val segLabel: String, val adSize: AdSize, val fullscreen: Boolean) {
    BANNER("Banner", "Banner", AdSize.BANNER_320x50, false),
    MREC("MREC", "MREC", AdSize.BANNER_300x250, false),
    INTERSTITIAL("Interstitial", "Interstitial", AdSize(320, 480), true),
    REWARDED("Rewarded", "Rewarded", AdSize(320, 480), true),
}
