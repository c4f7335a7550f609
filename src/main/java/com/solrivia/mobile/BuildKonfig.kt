/*
 * Holds fixed build values for the bundle URLs, JS environment, SDK version and platform.
 */
package com.solrivia.mobile

internal object BuildKonfig {
    val BUNDLE_URL: String = "https://sdk.adsdk.example"
    val BUNDLE_URL_DEV: String = "https://sdk.adsdk.example"
    val JS_ENV: String = "prod"
    val VERSION: String = "2.2.2"
    val PLATFORM: String = "android"
}
