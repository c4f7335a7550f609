package com.solrivia.mobile

import com.solrivia.mobile.SplitBidRegistry.Companion.EXPIRED_WINNER_NETWORK
import com.solrivia.mobile.SplitBidRegistry.Companion.EXPIRED_WINNER_PRICE
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.interstitialads.rethrowToHost
import com.solrivia.mobile.interstitialads.safeToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.launch

/**
 * Split-bid flow engine: [bid] loads an ad and holds the result in a [SplitBidRegistry] keyed by
 * requestId; [load] later consumes the held descriptor and hands it to [startRender].
 * Has no rendering of its own.
 *
 * Failures of the gated load are reported to the publisher's onFailed through [reportLoadError];
 * bid failures are answered as [BidResult.Failure].
 */
internal class SplitBidFlow<T>(
    private val scope: CoroutineScope,
    private val adService: AdService,
    /** Lifecycle-log sink: event name and optional detail. */
    private val flowLog: (event: String, detail: String?) -> Unit,
    private val isDestroyed: () -> Boolean,
    private val onFailed: (error: String) -> Unit,
    /** Fill-path entry hook: starts rendering the held descriptor of a won bid. */
    private val startRender: (requestId: String, descriptor: T) -> Unit,
    /** Init-gate hook: non-null -> fail the gated load with that error instead of starting render. */
    private val loadBlocked: () -> String? = { null },
) {
    // Each hook turns a false return from AdService into an IllegalStateException with message
    // "evaluate failed". So the registry sees a refused loss, win or release as a thrown failure,
    // not a silent false.
    private val registry = SplitBidRegistry<T>(
        scope,
        flowLog,
        { requestId, reason, price ->
            check(adService.notifyBidLoss(requestId, reason, price)) { "evaluate failed" }
        },
        { requestId -> check(adService.notifyBidWin(requestId)) { "evaluate failed" } },
        { requestId -> check(adService.releaseBid(requestId)) { "evaluate failed" } },
    )

    /** Teardown hook for the host's destroy: clears the registry. */
    fun clear() = registry.clear()

    /**
     * Runs [doBid] on the instance scope and answers [callback] exactly once.
     *
     * **Cancellation = answer.** If the scope is cancelled mid-flight, the completion handler
     * answers [BidResult.Failure]("Instance is destroyed"); any other failure answers with its
     * message.
     */
    fun bid(callback: (BidResult) -> Unit, doBid: suspend () -> BidResult) {
        val answer = OneShotAnswer(callback, flowLog)
        if (isDestroyed()) {
            answer(BidResult.Failure(DESTROYED_ERROR))
            return
        }
        val job = scope.launch {
            answer(doBid())
        }
        // The handler fires even after the body has answered. On a normal finish the cause is null
        // and nothing happens. A cancellation that lands after the answer is dropped by
        // OneShotAnswer.
        job.invokeOnCompletion { cause ->
            when (cause) {
                null -> {}
                // the scope was cancelled mid-bid: answer as destroyed
                is CancellationException -> answer(BidResult.Failure(DESTROYED_ERROR))
                // unexpected failure: answer once rather than leaving the callback unanswered
                else -> {
                    answer(BidResult.Failure(cause.message ?: "bid failed"))
                }
            }
        }
    }

    /**
     * The suspend-form bidding load path: loads the ad and holds the result in the registry
     * until [load] consumes it.
     */
    suspend fun bid(loadParams: AdService.LoadParams, descriptorOf: (AdService.Result.Success) -> T): BidResult {
        if (isDestroyed()) return BidResult.Failure(DESTROYED_ERROR)
        // Running on the instance scope ties the load to the instance lifetime. If the scope is
        // cancelled, await() throws CancellationException to the caller instead of returning a
        // BidResult.
        return scope.async {
            flowLog("bidding-bid-start", null)
            // Fast-fail guard: a new bid is refused while a won bid still awaits its load.
            if (registry.hasWonBidPending()) {
                return@async bidFailure(WON_BID_PENDING_ERROR)
            }
            when (val result = adService.load(loadParams)) {
                is AdService.Result.Success -> {
                    // A missing responseInfo falls back to a default ResponseData. Whether it can
                    // be held is then decided only by the requestId check below.
                    val responseData = result.loadResult.responseInfo ?: ResponseData()
                    val requestId = responseData.requestId
                    if (requestId == null) {
                        bidFailure("requestId is null")
                    } else {
                        // The same Success object is held in the registry and returned. Its expSec
                        // is already normalised through BidTtl.resolveSec.
                        val bidSuccess = BidResult.Success(
                            responseData = responseData.copy(
                                expSec = BidTtl.resolveSec(responseData.expSec),
                            ),
                        )
                        // put() returning false means a won bid became pending while loading:
                        // fail the bid like the guard above and release the loaded one.
                        if (registry.put(requestId, descriptorOf(result), bidSuccess)) {
                            flowLog("bidding-bid-success", null)
                            bidSuccess
                        } else {
                            // The release is launched and not awaited. The failure below is
                            // returned before the loss notice completes.
                            releaseRejectedBid(requestId)
                            bidFailure(WON_BID_PENDING_ERROR)
                        }
                    }
                }

                is AdService.Result.Failure -> {
                    val error = result.error
                    flowLog("bidding-bid-failure", error)
                    // The raw error was logged above, so bidFailure is not used here. A null error
                    // is answered as "unknown error".
                    BidResult.Failure(error ?: "unknown error")
                }
            }
        }.await()
    }

    // Finishes the gated load: starts rendering the held descriptor, or reports the failure
    // through reportLoadError.
    fun load(bidResult: BidResult.Success) {
        // The destroyed path calls onFailed directly and returns. Unlike reportLoadError, it makes
        // no adService.onAdError call.
        if (isDestroyed()) {
            val error = DESTROYED_ERROR
            try {
                onFailed(error)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onFailed: ${e.message}")
                rethrowToHost(e)
            }
            return
        }
        // The gate is checked before consume(), so a blocked load leaves the held descriptor in
        // the registry.
        loadBlocked()?.let {
            scope.launch { reportLoadError(it) }
            return
        }
        val requestId = bidResult.responseData.requestId
        if (requestId == null) {
            scope.launch { reportLoadError("Load failure: invalid bidResult, requestId is null") }
            return
        }
        // consume() removes the entry. A second load with the same requestId finds nothing and
        // reports "loaded result not found".
        val descriptor = registry.consume(requestId)
        if (descriptor == null) {
            scope.launch { reportLoadError("Load failure: loaded result not found for request $requestId") }
            return
        }
        flowLog("bidding-load-start", null)
        // Hand off to the render step and return immediately.
        startRender(requestId, descriptor)
    }

    /** Notify the publisher's onFailed AND report the failure to adService.onAdError. */
    suspend fun reportLoadError(error: String) {
        flowLog("bidding-load", error)
        // a throwing onFailed is logged and rethrown to the host; the report below still runs
        try {
            onFailed(error)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onFailed: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdError(error)
    }

    /**
     * Render-step guard: a render failure is reported through [reportLoadError] and then
     * answered with [onError]'s value. Cancellation is passed through unchanged.
     */
    suspend fun <R> renderGuard(onError: suspend (Throwable) -> R, render: suspend () -> R): R = try {
        render()
    } catch (c: CancellationException) {
        // cancellation is not a render failure
        throw c
    } catch (e: Throwable) {
        // The failure is reported before onError runs, so onError's value is returned only after
        // onFailed and onAdError have been attempted.
        reportLoadError("Load failure: render failed: ${e.message}")
        onError(e)
    }

    private fun bidFailure(error: String): BidResult.Failure {
        flowLog("bidding-bid-failure", error)
        return BidResult.Failure(error)
    }

    /**
     * A bid rejected at registration is reported as lost on the instance scope.
     */
    private fun releaseRejectedBid(requestId: String) {
        scope.launch {
            runCatching {
                // A rejected bid is always reported with reason "expired" and price 0.0, whatever
                // the loaded bid's price was.
                check(adService.notifyBidLoss(requestId, EXPIRED_WINNER_NETWORK, EXPIRED_WINNER_PRICE)) { "evaluate failed" }
            }
                .onSuccess { flowLog("bidding-bid-loss", "rejected") }
                .onFailure { e -> flowLog("bidding-bid-loss", "failed: ${e.message}") }
        }
    }

    /** Makes a callback fire at most once; every path answers through here. */
    private class OneShotAnswer(
        private val callback: (BidResult) -> Unit,
        private val flowLog: (event: String, detail: String?) -> Unit,
    ) {
        private var answered = false
        private val lock = SyncLock()

        operator fun invoke(result: BidResult) {
            // Only the flag flip happens under the lock. The callback runs after the lock is
            // released, so a callback that answers again returns at once instead of waiting on the
            // lock.
            val fire = lock.withLock {
                if (answered) {
                    false
                } else {
                    answered = true
                    true
                }
            }
            // A second answer is dropped. What the callback throws is logged and handed back to the
            // host, like the other publisher callbacks; cancellation passes through.
            if (fire) {
                val answer: () -> Unit = { callback(result) }
                answer.safeToHost("bid") { flowLog("publisher-callback-threw", it) }
            }
        }
    }

    internal companion object {
        const val WON_BID_PENDING_ERROR = "previous won bid is pending load"
        const val DESTROYED_ERROR = "Instance is destroyed"
    }
}
