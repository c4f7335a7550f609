package com.solrivia.mobile

/**
 * The answer of a split bid: [Success] holds the bid until it is committed with `load`, [Failure]
 * says why there is none.
 */
sealed class BidResult {

    /**
     * A held bid. [notifyLossAction] and [notifyWinAction] report the auction's outcome to the SDK;
     * [onExpired] is called when the bid expires or is replaced before it is loaded.
     */
    data class Success(val responseData: ResponseData) : BidResult() {
        var onExpired: (() -> Unit)? = null
        var notifyLossAction: ((networkName: String, price: Double) -> Unit)? = null
        var notifyWinAction: (() -> Unit)? = null
    }

    data class Failure(val error: String) : BidResult()
}

/** Drops the bid's callbacks, so a bid that left its registry holds no reference to it. */
internal fun clearActions(bid: BidResult.Success) {
    bid.onExpired = null
    bid.notifyLossAction = null
    bid.notifyWinAction = null
}
