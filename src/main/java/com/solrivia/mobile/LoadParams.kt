package com.solrivia.mobile

import kotlinx.serialization.Serializable

/**
 * Load time optional parameters for ad requests.
 */
@Serializable
data class LoadParams @JvmOverloads constructor(
    val bidFloor: Double? = null,
    val placementName: String? = null,
    val testMode: Boolean? = null,
    val testGaid: String? = null,
    val userId: String? = null,
    val age: Int? = null,
    val gender: String? = null
)
