package com.solrivia.admtest

import kotlinx.serialization.Serializable

/**
 * A missing seatbid decodes as empty, so firstBid then returns null.
 */
@Serializable
data class BidResponseLite(
    val id: String? = null,
    val bidid: String? = null,
    val seatbid: List<SeatBidLite> = emptyList()
)
