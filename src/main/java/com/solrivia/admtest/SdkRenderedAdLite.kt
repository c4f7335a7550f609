package com.solrivia.admtest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// rendering_data is a JSON-encoded *string* inside the ad object → double-parse required.
@Serializable
data class SdkRenderedAdLite(
    @SerialName("rendering_data") val renderingData: String? = null
)
