/*
 * Serializable stage with html text and a nullable timeout under key close_timeout.
 */
package com.solrivia.admtest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class StageLite(
    @SerialName("close_timeout")
    val closeTimeout: Long? = null,
    val html: String = ""
)
