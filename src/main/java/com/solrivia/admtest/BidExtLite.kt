/*
 * Bid extension whose sdk_rendered_ad field is optional and decodes to null when absent.
 */
package com.solrivia.admtest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class BidExtLite(
    @SerialName("sdk_rendered_ad") val sdkRenderedAd: SdkRenderedAdLite? = null,
)
