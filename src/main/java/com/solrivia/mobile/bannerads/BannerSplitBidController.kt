package com.solrivia.mobile.bannerads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.solriviaNowMs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * [BannerView]'s two-phase bid: a [SplitBidFlow] whose held descriptor is the banner's size and
 * loaded result. A committed bid is handed to [onRender]; load failures go to [onFailed].
 */
internal class BannerSplitBidController(
    private val adService: AdService,
    private val scope: CoroutineScope,
) {
    /** What a held bid needs for its render. */
    data class ShowDescriptor(val adSize: AdSize, val loadResult: AdService.LoadResult)

    var onFailed: (String) -> Unit = {}
    var onRender: (requestId: String, descriptor: ShowDescriptor) -> Unit = { _, _ -> }

    @Volatile
    private var isDestroyed = false

    private val flow = SplitBidFlow<ShowDescriptor>(
        scope,
        adService,
        ::flowLog,
        { isDestroyed },
        { error -> onFailed(error) },
        { requestId, descriptor -> onRender(requestId, descriptor) },
    )

    fun bid(params: AdService.LoadParams, callback: (BidResult) -> Unit) {
        flow.bid(callback) { bid(params) }
    }

    suspend fun bid(params: AdService.LoadParams): BidResult =
        flow.bid(params) { ShowDescriptor(params.adSize ?: AdSize.BANNER_320x50, it.loadResult) }

    fun load(bidResult: BidResult.Success) = flow.load(bidResult)

    suspend fun <R> renderGuard(onError: suspend (Throwable) -> R, render: suspend () -> R): R =
        flow.renderGuard(onError, render)

    /** Refuses further bids and loads and drops the held bid. */
    fun destroy() {
        isDestroyed = true
        flow.clear()
    }

    private fun flowLog(event: String, detail: String?) {
        val ts = solriviaNowMs()
        scope.launch { adService.sendLog(event, null, null, ts, detail) }
    }
}
