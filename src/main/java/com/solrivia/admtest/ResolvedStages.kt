package com.solrivia.admtest

/** The stages to render and whether the ADM is multi-stage. */
data class ResolvedStages(val stages: List<StageLite>, val multiStage: Boolean)
