package com.solrivia.mobile.interstitialads

import android.os.Handler
import android.os.Looper

/**
 * Hands an exception thrown by a publisher callback back to the host app: it is thrown again on
 * the main thread, outside the SDK's own code, as if the host had thrown it there. Returns at once.
 */
internal fun rethrowToHost(e: Throwable) {
    Handler(Looper.getMainLooper()).post { throw e }
}
