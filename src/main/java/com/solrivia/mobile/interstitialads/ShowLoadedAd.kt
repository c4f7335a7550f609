/*
 * Awaits a dialog load, then shows the ad or reports a bad creative.
 */
package com.solrivia.mobile.interstitialads

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.launch

internal suspend fun InterstitialAdBase.showLoadedAd(loadJob: Deferred<AdDialog.LoadResult>) {
    try {
        // A failed or cancelled load job throws here, so the catch runs.
        when (val loadResult = loadJob.await()) {
            AdDialog.LoadSuccess -> {
                // Failure reporting suspends, so the display-failure callback launches it in
                // coroutineScope.
                adDialog.show(
                    AdDialog.ShowProps(),
                    AdDialog.ShowEvents(
                        onDismiss = { reportClosed() },
                        onVisible = { reportDisplayed() },
                        onFailedToDisplay = { reason ->
                            coroutineScope.launch { reportBadCreative(reason) }
                        },
                    ),
                )
            }
            is AdDialog.LoadFailure -> reportBadCreative(loadResult.error)
        }
    } catch (e: Throwable) {
        // The ad is no longer showing once loading or showing fails
        adShowing = false
        // Rethrowing passes cancellation and errors on after clearing the flag.
        throw e
    }
}
