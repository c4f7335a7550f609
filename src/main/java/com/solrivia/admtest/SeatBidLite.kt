/*
 * Serializable container for a list of BidLite entries, empty when absent.
 */
package com.solrivia.admtest

import kotlinx.serialization.Serializable

@Serializable
data class SeatBidLite(
    val bid: List<BidLite> = emptyList()
)
