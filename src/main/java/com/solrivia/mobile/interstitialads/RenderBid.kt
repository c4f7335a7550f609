package com.solrivia.mobile.interstitialads

/**
 * Bidding placement: marks the bid as displayed before loading the dialog.
 */
internal suspend fun InterstitialAdBase.renderBid(
    requestId: String,
    descriptor: InterstitialAdBase.ShowDescriptor,
): AdDialog.LoadResult {
    val okBid = adService.setDisplayedBid(requestId)
    // A failed bid update is only logged; the dialog still loads.
    if (!okBid) flowLog("bidding-load", "setDisplayedBid evaluate failed")
    return loadDialog(descriptor.result.loadResult)
}
