package com.solrivia.admtest

/**
 * What the Android build would generate: a Maven build here is a debug build.
 */
object BuildConfig {
    const val DEBUG: Boolean = true
}
