/*
 * Tests the SolriviaMobile entry points under Robolectric against a local stub ad server:
 * initialization, bid tokens, flags, events, privacy params and custom props, and teardown. SDK
 * calls come in callback or suspend form. The private await runs suspend work on the IO dispatcher
 * while this thread idles the main looper, so work posted to the main thread can still run.
 * callback wraps a callback-style call in a deferred and waits on it through await. tearDown
 * destroys the SDK after each test, so the next one starts uninitialised.
 */
package com.solrivia.mobile

import android.content.Context
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.stubs.adserver.AdServer
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SolriviaMobileTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * Each test instance starts its own stub server; its address is passed as the init key.
     */
    private val server = AdServer().start()
    private val tokenParams = BidTokenParams("banner", 320, 50, "p1")

    @After
    fun tearDown() {
        // SolriviaMobile is one shared object, so without this an initialised state would carry
        // into the next test, whose first check expects an empty token.
        SolriviaMobile.onDestroy()
        server.stop()
    }

    /** Runs [block] off the main thread while this (main) thread idles the looper. */
    private fun <T> await(block: suspend () -> T): T {
        // The block runs on IO, not on this thread, because this thread must keep idling the
        // looper for any main-thread steps the block waits on.
        val result = CoroutineScope(Dispatchers.IO).async { block() }
        // 2000 rounds of 10 ms give about 20 s before the error.
        repeat(2000) {
            // getCompleted rethrows the block's exception if the block failed, so failures surface
            // here rather than as a timeout.
            if (result.isCompleted) return result.getCompleted()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        error("timed out")
    }

    private fun <T> callback(call: ((T) -> Unit) -> Unit): T {
        val answer = CompletableDeferred<T>()
        // Only the first answer counts, because complete returns false once the deferred is done.
        // If the SDK answers synchronously, await finds the result on its first check.
        call { answer.complete(it) }
        return await { answer.await() }
    }

    @Test
    fun initializeServesTokensFlagsAndEventsUntilDestroyed() {
        // Before initialize, the suspend form answers an empty token rather than failing.
        assertEquals("", await { SolriviaMobile.getBidToken(tokenParams) })
        assertEquals(InitSuccess, callback { SolriviaMobile.initialize(context, InitParams(server.address), it) })
        assertTrue(SolriviaMobile.isInitialized)
        // The token joins the params' ad type, width x height and placement with dots.
        assertEquals("banner.320x50.p1.1", callback { SolriviaMobile.getBidToken(tokenParams, it) })
        assertEquals("native", callback { SolriviaMobile.getFlag("pluginName", it) })
        assertNull(callback { SolriviaMobile.getFlag("nope", it) })
        // The name holds a backtick, the character the engine's scripts quote strings with (see
        // adService.onAdError in the split-bid tests), so the check below shows it reaches the
        // server unchanged.
        SolriviaMobile.sendEvent("x`1", mapOf("n" to 3))
        // Polling inside await keeps the main looper running while the event is sent.
        await { while (server.events.none { it.contains(""""name":"x`1"""") }) Thread.sleep(10) }
        SolriviaMobile.onDestroy()
        assertFalse(SolriviaMobile.isInitialized)
        // After onDestroy, the callback form also answers an empty token.
        assertEquals("", callback { SolriviaMobile.getBidToken(tokenParams, it) })
    }

    @Test
    fun aSecondInitializeWhileTheFirstRunsLeavesNoCallerWaiting() {
        val flag = CompletableDeferred<String?>()
        // The first initialize is still running when getFlag is queued and the second initialize
        // starts. The test expects both the second caller and the queued flag request to get
        // answers.
        SolriviaMobile.initialize(context, InitParams(server.address)) {}
        SolriviaMobile.getFlag("pluginName") { flag.complete(it) }
        assertEquals(InitSuccess, callback { SolriviaMobile.initialize(context, InitParams(server.address), it) })
        assertEquals("native", await { flag.await() })
    }

    @Test
    fun initializeWithAKeyTheBundleRefusesFails() {
        // The key is not a server address. The failure message quotes the key.
        assertEquals(InitFailure("invalid key: bad"), await { SolriviaMobile.initialize(context, InitParams("bad")) })
        assertFalse(SolriviaMobile.isInitialized)
    }

    @Test
    fun privacyParamsAndCustomPropsReachTheNextLoadPayload() {
        await { SolriviaMobile.initialize(context, InitParams(server.address)) }
        SolriviaMobile.setPrivacyParams(PrivacyParams(usPrivacy = "1YNN"))
        SolriviaMobile.setCustomProps(mapOf("k" to "v"))
        val scripts = CopyOnWriteArrayList<String>()
        // The fake engine answers "{}" to every script, which is enough for load to succeed, and
        // keeps each script so the load payload can be checked.
        val engine = object : JavaScriptEngine {
            override suspend fun evaluateJavaScript(script: String) =
                JavaScriptEngine.EvaluateSuccess("{}").also { scripts += script }

            override fun close() {}
        }
        assertTrue(await { AdService(SolriviaMobileInternal.instance, engine).load() } is AdService.Result.Success)
        // single fails unless exactly one load script was evaluated.
        val load = scripts.single { it.startsWith("adService.load") }
        // The first argument to assertTrue is the message, so a failure prints the whole script.
        assertTrue(load, load.contains(""""privacyParams":{"usPrivacy":"1YNN"}""") && load.contains(""""customProps":{"k":"v"}"""))
    }
}
