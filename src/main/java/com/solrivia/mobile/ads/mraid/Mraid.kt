package com.solrivia.mobile.ads.mraid

import kotlinx.serialization.Serializable

/** The page's MRAID environment, given to it as `window.MRAID_ENV`. */
@Serializable
data class MraidEnv(val appName: String? = null)

/** What a creative asks of the screen orientation through `mraid.setOrientationProperties`. */
@Serializable
data class OrientationProperties(
    val allowOrientationChange: Boolean = true,
    val forceOrientation: String = "none",
)
