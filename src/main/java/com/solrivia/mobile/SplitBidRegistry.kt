package com.solrivia.mobile

import com.solrivia.mobile.interstitialads.rethrowToHost
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Holder for a single pending pre-flight (split bidding) bid.
 *
 *  - At most one pending bid per registry.
 *  - The bid expires after the TTL resolved from its bidder-supplied expSec.
 *  - The TTL timer starts at fill, is restarted on win, and stops on consume / invalidate / replace.
 *  - An unwon bid that expires or is evicted is reported via [notifyLoss] and its `onExpired` callback; a won bid that
 *    expires is released via [releaseSession].
 *
 * @param scope scope the notification and timer coroutines are launched in.
 * @param flowLog log sink for diagnostic entries.
 * @param notifyLoss `(requestId, network, price)` - fired when a bid is reported lost, or expires or is evicted before winning.
 * @param notifyWin `(requestId)` - fired once, on the bid's first win report.
 * @param releaseSession fired when a won bid expires. Defaults to a no-op.
 */
internal class SplitBidRegistry<T>(
    private val scope: CoroutineScope,
    private val flowLog: (tag: String, message: String?) -> Unit,
    private val notifyLoss: suspend (requestId: String, reason: String, price: Double) -> Unit,
    private val notifyWin: suspend (requestId: String) -> Unit,
    private val releaseSession: suspend (requestId: String) -> Unit = {},
) {
    companion object {
        /**
         * Network name and price reported with the loss notification when a bid expires or is evicted without a
         * clearing price.
         */
        const val EXPIRED_WINNER_NETWORK = "expired"
        /**
         * Reported as the clearing price when an unwon bid expires or is evicted.
         */
        const val EXPIRED_WINNER_PRICE = 0.0
    }

    /**
     * Pending bid plus a win flag. Once the bid has won, the slot can no longer be evicted by a new bid or a loss report.
     */
    private class Slot<T>(
        val requestId: String,
        val value: T,
        val bid: BidResult.Success,
        var won: Boolean = false,
    )

    private val lock = SyncLock()
    // slot and expiryJob are read and written only while lock is held.
    private var slot: Slot<T>? = null
    private var expiryJob: Job? = null

    /** True when the pending slot's bid has already won. */
    fun hasWonBidPending(): Boolean = lock.withLock { slot?.won == true }

    /**
     * Stash a newly-filled bid. Evicts any prior unwon slot (reporting it as expired), then installs the new slot, wires
     * the bid's `notifyLossAction` / `notifyWinAction`, and starts the TTL timer.
     *
     * **A won slot is never evicted.** Once a bid has won, further `put`s are rejected (`return false`).
     *
     * @return true if the value was installed; false if a won slot is pending, in which case the caller must discard the value.
     */
    fun put(
        requestId: String,
        value: T,
        bidSuccess: BidResult.Success,
    ): Boolean {
        // The eviction is captured under the lock but fired after it is released, so notifyLoss
        // and the publisher's onExpired never run while the lock is held.
        var evicted: Evicted? = null
        val accepted =
            lock.withLock {
                // A rejected put leaves evicted null, so nothing is reported and the won slot, its
                // timer and its actions stay untouched.
                if (slot?.won == true) return@withLock false
                // Tearing down the old slot cancels its timer and clears its actions, so a late
                // callback from the replaced bid cannot reach the new slot.
                evicted = evictLocked()
                slot = Slot(requestId, value, bidSuccess)
                wireBidActionsLocked(requestId, bidSuccess)
                scheduleExpiryLocked(requestId, bidSuccess)
                true
            }
        fireEvicted(evicted)
        return accepted
    }

    /**
     * Atomic decide-and-consume. Returns the pending value iff [requestId] matches the pending slot; clears the slot.
     * Otherwise returns null and leaves any pending slot untouched.
     */
    fun consume(requestId: String): T? =
        lock.withLock {
            val s = slot ?: return@withLock null
            // A stale id leaves the newer pending slot, its timer and its wiring in place.
            if (s.requestId != requestId) return@withLock null
            clearSlotLocked()
            s.value
        }

    /** Drop the pending slot. If it held an unwon bid, the bid is reported as expired. */
    fun clear() {
        fireEvicted(lock.withLock { evictLocked() })
    }

    /**
     * Captured eviction of an unwon bid, fired by the caller outside the lock: the [requestId] for [notifyLoss] and the
     * bid's [onExpired] callback.
     */
    private class Evicted(
        val requestId: String,
        val onExpired: (() -> Unit)?,
    )

    /** Clear the slot and capture the eviction of an unwon bid. Lock must be held. */
    private fun evictLocked(): Evicted? {
        val s = slot
        /**
         * A won slot is dropped silently here: no loss report, no onExpired and no releaseSession.
         */
        val evicted = if (s != null && !s.won) Evicted(s.requestId, s.bid.onExpired) else null
        clearSlotLocked()
        return evicted
    }

    private fun fireEvicted(evicted: Evicted?) {
        if (evicted == null) return
        flowLog("bidding-bid-expired", "evicted")
        // The evicted bid never won, so report it as a loss; failures are only logged.
        scope.launch {
            runCatching { notifyLoss(evicted.requestId, EXPIRED_WINNER_NETWORK, EXPIRED_WINNER_PRICE) }
                .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
        }
        try {
            evicted.onExpired?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onExpired: ${e.message}")
            // The error is logged first, then handed to rethrowToHost.
            rethrowToHost(e)
        }
    }

    /**
     * Drop the pending slot only on id match. Wrong-id calls are no-ops - an old invalidate of bid A must NOT drop a
     * newer pending bid B.
     *
     * Lock must be held.
     */
    private fun invalidateLocked(requestId: String): Boolean {
        if (slot?.requestId != requestId) return false
        clearSlotLocked()
        return true
    }

    /** Cancel the timer, drop the slot, tear down the bid's fire-once closures' captures. Lock must be held. */
    private fun clearSlotLocked() {
        cancelExpiryLocked()
        slot?.bid?.let(::clearActions)
        slot = null
    }

    /**
     * Wire the bid's `notifyLossAction` / `notifyWinAction` to live registry state. Both close over [requestId] and mutate the registry, so they must be cleared
     * on slot teardown. Loss invalidates the current slot (on id match - a stale bid's loss callback can't drop a
     * newer pending bid); win flips the won-flag and restarts the timer.
     */
    private fun wireBidActionsLocked(
        requestId: String,
        bidSuccess: BidResult.Success,
    ) {
        bidSuccess.notifyLossAction = { networkName, price ->
            val removed =
                lock.withLock {
                    // A won slot is never evicted by a loss report.
                    if (slot?.requestId == requestId && slot?.won == true) return@withLock false
                    invalidateLocked(requestId)
                }
            if (removed) {
                scope.launch {
                    runCatching { notifyLoss(requestId, networkName, price) }
                        .onSuccess { flowLog("bidding-bid-loss", "$networkName:$price") }
                        .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
                }
            }
        }
        bidSuccess.notifyWinAction = {
            val firstWin =
                lock.withLock {
                    if (slot?.requestId != requestId) return@withLock false
                    // The id check above already rejects a null slot; this line only captures a
                    // non-null reference.
                    val s = slot ?: return@withLock false
                    // A repeated win report returns false, so notifyWin fires at most once per
                    // slot.
                    if (s.won) return@withLock false
                    s.won = true
                    // Restart the timer without loss reporting: on expiry the won bid releases its session instead.
                    scheduleExpiryLocked(requestId, bidSuccess, fireLoss = false)
                    true
                }
            if (firstWin) {
                scope.launch {
                    runCatching { notifyWin(requestId) }
                        .onSuccess { flowLog("bidding-bid-win", null) }
                        .onFailure { flowLog("bidding-bid-win", "failed: ${it.message}") }
                }
            }
        }
    }

    /**
     * (Re)start the bid's TTL timer. On fire, the slot is invalidated under the lock; then, outside the lock, [notifyLoss]
     * is launched if [fireLoss] is set, or [releaseSession] otherwise, and the bid's `onExpired` callback is invoked.
     */
    private fun scheduleExpiryLocked(
        requestId: String,
        bidSuccess: BidResult.Success,
        fireLoss: Boolean = true,
    ) {
        // Only one timer exists per registry. On win, this replaces the fill timer instead of
        // running alongside it.
        cancelExpiryLocked()
        val ttlSec = BidTtl.resolveSec(bidSuccess.responseData.expSec)
        expiryJob =
            scope.launch {
                // The TTL is in seconds and delay takes milliseconds. For example, 30 s waits
                // 30000 ms; the 1000L keeps the product a Long.
                delay(ttlSec * 1000L)
                // Read before the slot is invalidated, because teardown clears the bid's actions.
                // The callback must still be reachable after the slot is gone.
                val onExpired = bidSuccess.onExpired
                // A loss-reporting timer never drops a slot that has won in the meantime.
                val expired =
                    lock.withLock {
                        // Only the loss-reporting timer spares a won slot. The timer restarted on
                        // win (fireLoss false) does drop it and releases the session.
                        if (fireLoss && slot?.requestId == requestId && slot?.won == true) return@withLock false
                        // This call cancels the running timer job itself. The rest of the block
                        // still runs because nothing after it suspends, and the follow-up launches
                        // go to scope rather than to this job.
                        invalidateLocked(requestId)
                    }
                if (expired) {
                    flowLog("bidding-bid-expired", if (fireLoss) null else "after win")
                    if (fireLoss) {
                        // Expired before winning: report a loss.
                        scope.launch {
                            runCatching {
                                    notifyLoss(requestId, EXPIRED_WINNER_NETWORK, EXPIRED_WINNER_PRICE)
                                }
                                .onFailure { flowLog("bidding-bid-loss", "failed: ${it.message}") }
                        }
                    } else {
                        // Expired after winning: release the held session.
                        scope.launch {
                            runCatching { releaseSession(requestId) }
                                .onFailure { flowLog("bidding-bid-expired", "release failed: ${it.message}") }
                        }
                    }
                    try {
                        onExpired?.invoke()
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Throwable) {
                        flowLog("publisher-callback-threw", "onExpired: ${e.message}")
                        rethrowToHost(e)
                    }
                }
            }
    }

    private fun cancelExpiryLocked() {
        expiryJob?.cancel()
        expiryJob = null
    }
}
