package com.solrivia.mobile.interstitialads

import java.util.concurrent.CancellationException

/**
 * Runs this host callback. What it throws is passed to [log] as "name: message" and handed back
 * to the host through [rethrowToHost]; cancellation passes through unchanged.
 */
internal inline fun (() -> Unit).safeToHost(name: String, log: (String) -> Unit) {
    try {
        this()
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        log("$name: ${e.message}")
        rethrowToHost(e)
    }
}
