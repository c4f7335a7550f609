/*
 * A serializable width and height in dp, with two common banner presets.
 */
package com.solrivia.mobile.ads

import kotlinx.serialization.Serializable

/** An ad's size in dp. */
@Serializable
data class AdSize(val width: Int, val height: Int) {
    companion object {
        val BANNER_320x50 = AdSize(320, 50)
        val BANNER_300x250 = AdSize(300, 250)
    }
}
