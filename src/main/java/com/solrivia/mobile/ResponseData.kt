package com.solrivia.mobile

import kotlinx.serialization.Serializable

/**
 * What the ad server says about a loaded bid: its request id and how many seconds it stays valid.
 */
@Serializable
data class ResponseData(
    val requestId: String? = null,
    val expSec: Int? = null,
)
