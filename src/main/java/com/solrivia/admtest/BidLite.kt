/*
 * Models one serializable bid, where every field defaults to null when it is absent.
 */
package com.solrivia.admtest

import kotlinx.serialization.Serializable

@Serializable
data class BidLite(
    val id: String? = null,
    val adm: String? = null,
    val price: Double? = null,
    val ext: BidExtLite? = null
)
