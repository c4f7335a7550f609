package com.solrivia.mobile

/** Lifetime of a held bid. */
internal object BidTtl {
    /** Used when the bidder gives no expiry, or one that is not positive. */
    const val DEFAULT_SEC = 300

    /** The bid's lifetime in seconds: the bidder's [expSec], or [DEFAULT_SEC]. */
    fun resolveSec(expSec: Int?): Int = if (expSec == null || expSec <= 0) DEFAULT_SEC else expSec
}
