/*
 * Decodes the stage_list field, and a missing field becomes an empty list.
 */
package com.solrivia.admtest

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
internal data class RenderingDataLite(
    @SerialName("stage_list") val stageList: List<StageLite> = emptyList()
)
