/*
 * Starts split rendering for a request with its show descriptor.
 */
package com.solrivia.mobile.interstitialads

internal fun InterstitialAdBase.renderSplit(
    requestId: String,
    descriptor: InterstitialAdBase.ShowDescriptor,
) {
    startSplitRender(requestId, descriptor)
}
