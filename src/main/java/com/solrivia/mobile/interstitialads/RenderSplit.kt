package com.solrivia.mobile.interstitialads

internal fun InterstitialAdBase.renderSplit(
    impressionId: String,
    descriptor: InterstitialAdBase.ShowDescriptor,
) {
    // Unlike renderBid, this returns no LoadResult to the caller.
    startSplitRender(impressionId, descriptor)
}
