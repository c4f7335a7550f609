/*
 * Turns a throwable into a load failure, with fallback text.
 */
package com.solrivia.mobile.interstitialads

internal fun renderFailure(t: Throwable): AdDialog.LoadResult =
    AdDialog.LoadFailure(t.message ?: "render failed")
