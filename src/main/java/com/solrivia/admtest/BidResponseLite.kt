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

/**
 * Only the first seat's first bid is used; null when either is absent.
 */
fun BidResponseLite.firstBid(): BidLite? = seatbid.firstOrNull()?.bid?.firstOrNull()

/**
 * Resolve the bid's creative HTML (multi-stage or not).
 *
 * Priority:
 *   1. ext.sdkRenderedAd.renderingData (JSON string) with a non-empty stageList — use it.
 *   2. Otherwise fall back to adm as a single stage.
 */
fun BidLite.resolveStages(): ResolvedStages {
    val renderingDataRaw = ext?.sdkRenderedAd?.renderingData
    if (!renderingDataRaw.isNullOrBlank()) {
        // Malformed renderingData is swallowed and treated as absent, falling back to adm.
        val parsed = runCatching { admJson.decodeFromString(RenderingDataLite.serializer(), renderingDataRaw) }.getOrNull()
        val stages = parsed?.stageList.orEmpty()
        if (stages.isNotEmpty()) {
            return ResolvedStages(stages = stages, multiStage = true)
        }
    }
    // A null adm still yields one empty stage, so stages is never empty.
    return ResolvedStages(
        stages = listOf(StageLite(html = adm ?: "")),
        multiStage = false
    )
}

/** True if this bid has renderable HTML (any non-blank stage). */
fun BidLite.hasRenderableContent(): Boolean =
    resolveStages().stages.any { it.html.isNotBlank() }
