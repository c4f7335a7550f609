/*
 * Serializable request body carrying adm, app and a debug flag, which is sent under the key
 * debug_mode.
 */
package com.solrivia.admtest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class AdmServerRequest(
    val adm: String,
    val app: String,
    @SerialName("debug_mode") val debugMode: Boolean,
)
