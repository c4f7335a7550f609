package com.solrivia.admtest

/**
 * If stages is empty, toScenes returns no scenes.
 */
data class AdRenderRequest(
    val type: AdMarkupType,
    /** Ordered stages to play — one WebView scene each. */
    val stages: List<StageLite>,
    /** App passed to each scene's MRAID environment. */
    val app: String,
)
