package com.solrivia.admtest

/** The stages to render and whether the ADM is multi-stage. */
internal data class ResolvedStages(val stages: List<StageLite>, val multiStage: Boolean)
