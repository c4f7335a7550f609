package com.solrivia.mobile

import android.os.Looper
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import org.junit.Assert.fail
import org.robolectric.Shadows.shadowOf

/** Runs the main looper until [condition] holds, for about 15 s at most; [state] is shown on failure. */
fun waitUntil(state: () -> Any = { "" }, condition: () -> Boolean) {
    repeat(1500) {
        if (condition()) return
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    fail("condition not met ${state()}")
}

/** Runs [block] in a main-thread scope and answers its result, running the main looper meanwhile. */
fun <T> onMain(block: suspend () -> T): T {
    val deferred = MainScope().async { block() }
    waitUntil { deferred.isCompleted }
    return runBlocking { deferred.await() }
}
