package com.solrivia.mobile

/**
 * Android values for the shared expect declaration.
 */
internal actual object BuildKonfig {
    actual val BUNDLE_URL: String = "https://sdk.adsdk.example"
    actual val BUNDLE_URL_DEV: String = "https://sdk.adsdk.example"
    actual val JS_ENV: String = "prod"
    actual val VERSION: String = "2.2.2"
    actual val PLATFORM: String = "android"
}
