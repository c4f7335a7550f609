/*
 * Forwards a source-tagged flow message, possibly null, to flowLog unchanged.
 */
package com.solrivia.mobile.interstitialads

internal fun InterstitialAdBase.logFlowMessage(source: String, message: String?) {
    flowLog(source, message)
}
