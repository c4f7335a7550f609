/*
 * Unit tests for the split-bid pieces: SplitBidRegistry's win, loss, expiry and release reports,
 * BidTtl's default, SplitBidFlow's refusals, AdService.load's failure answers and
 * renderWithFallback. FakeEngine stands in for the JavaScript side and records every script, so
 * tests can check what was sent. log gathers callbacks in the order they fire. Registry tests run
 * under runTest, whose virtual clock lets advanceTimeBy fire expiry timers at once. Flow and
 * service tests use onMain to run suspend calls on the main thread while idling the looper.
 */
package com.solrivia.mobile

import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.JavaScriptEngine
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.advanceTimeBy
import kotlinx.coroutines.test.runCurrent
import kotlinx.coroutines.test.runTest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SplitBidRulesTest {
    /** Records each script and answers it with [answer]. */
    private class FakeEngine(val answer: (String) -> JavaScriptEngine.EvaluateResult = { JavaScriptEngine.EvaluateSuccess("{}") }) :
        JavaScriptEngine {
        // A copy-on-write list, so scripts added from a coroutine on another thread can be read
        // safely by the test thread.
        val scripts = CopyOnWriteArrayList<String>()
        override suspend fun evaluateJavaScript(script: String) = answer(script).also { scripts += script }
        override fun close() {}
    }

    /**
     * Shared by bid's onExpired hook and the registry callbacks, so one list shows the order
     * across both.
     */
    private val log = mutableListOf<String>()

    /**
     * A successful bid with the given requestId and optional expSec, whose expiry is logged.
     */
    private fun bid(id: String?, expSec: Int? = null) =
        BidResult.Success(ResponseData(id, expSec)).apply { onExpired = { log += "onExpired $id" } }

    @Test
    fun registryEvictsReportsWinsAndExpires() = runTest {
        // backgroundScope is cancelled when runTest ends, so pending expiry timers don't outlive
        // the test. The later three lambdas log losses (id, network, price), wins and releases.
        val registry = SplitBidRegistry<String>(
            backgroundScope, { _, _ -> },
            { id, network, price -> log += "loss $id $network $price" },
            { id -> log += "win $id" },
            { id -> log += "release $id" },
        )
        val a = bid("a")
        assertTrue(registry.put("a", "A", a))
        val b = bid("b")
        assertTrue(registry.put("b", "B", b))
        // Reports are launched in the scope rather than called inline, so runCurrent is needed
        // before the log shows them.
        runCurrent()
        // Putting b while a is held evicts a: a's onExpired runs, then a loss with network
        // "expired" and price 0.0, even though put answered true for both.
        assertEquals(listOf("onExpired a", "loss a expired 0.0"), log)
        // The evicted bid's win action is cleared.
        assertNull(a.notifyWinAction)

        log.clear()
        b.notifyLossAction!!("rival", 1.5)
        runCurrent()
        assertEquals(listOf("loss b rival 1.5"), log)
        // Once a loss is reported, the bid is gone from the registry.
        assertNull(registry.consume("b"))

        log.clear()
        val c = bid("c", 5)
        registry.put("c", "C", c)
        // Two wins and a later loss on c produce one "win c" only.
        c.notifyWinAction!!()
        c.notifyWinAction!!()
        c.notifyLossAction!!("rival", 2.0)
        // While c is held as won, a new put is refused and reports nothing.
        assertFalse(registry.put("d", "D", bid("d")))
        runCurrent()
        assertEquals(listOf("win c"), log)
        // c's expSec of 5 fires at 5 000 ms. Because c had won, it is released rather than
        // reported as a loss.
        advanceTimeBy(5_001)
        assertEquals(listOf("win c", "onExpired c", "release c"), log)
        assertNull(registry.consume("c"))

        log.clear()
        registry.put("e", "E", bid("e", 1))
        advanceTimeBy(999)
        // At 999 ms e's 1 s lifetime has not passed, so consume answers its value. Consuming also
        // stops e's report: at 2 000 ms only f appears in the log.
        assertEquals("E", registry.consume("e"))
        registry.put("f", "F", bid("f", 1))
        advanceTimeBy(1_001)
        assertEquals(listOf("onExpired f", "loss f expired 0.0"), log)
        assertNull(registry.consume("f"))
    }

    @Test
    fun bidTtlFallsBackToTheDefault() {
        // null, zero and negative values all fall back to the default. A positive value such as 45
        // is kept.
        assertEquals(BidTtl.DEFAULT_SEC, BidTtl.resolveSec(null))
        assertEquals(BidTtl.DEFAULT_SEC, BidTtl.resolveSec(0))
        assertEquals(BidTtl.DEFAULT_SEC, BidTtl.resolveSec(-3))
        assertEquals(45, BidTtl.resolveSec(45))
    }

    @Test
    fun flowRefusesDestroyedBlockedAndIdlessBids() {
        // The load answer has responseInfo but no requestId, which drives the "requestId is null"
        // failures below.
        val engine = FakeEngine { if (it.startsWith("adService.load")) JavaScriptEngine.EvaluateSuccess("""{"responseInfo":{"expSec":9},"scenes":[]}""") else JavaScriptEngine.EvaluateSuccess("{}") }
        // Built directly instead of through the singleton, and destroyed in the finally block.
        val sdk = SolriviaMobileInternal(Initialization(engine), InitParamsHolder, engine)
        onMain { sdk.init(InitParams(key = "http://127.0.0.1:1")) }
        var destroyed = false
        var blocked: String? = null
        // The lambdas read destroyed and blocked, which the test flips, log each message the flow
        // reports, and log "render". "render" never appears in the expected log.
        val flow = SplitBidFlow<String>(MainScope(), AdService(sdk, engine), { _, _ -> }, { destroyed }, { log += it }, { _, _ -> log += "render" }, { blocked })
        try {
            assertEquals(BidResult.Failure("requestId is null"), onMain { flow.bid(AdService.LoadParams()) { "x" } })
            blocked = "busy"
            // With a blocked reason set, the load is refused with that reason, which is also sent
            // to the engine as adService.onAdError.
            flow.load(bid("r1"))
            blocked = null
            flow.load(bid(null))
            // Running an empty block on main lets the posted load steps run before the log is
            // read.
            onMain { }
            assertEquals(listOf("busy", "Load failure: invalid bidResult, requestId is null"), log)
            assertTrue(engine.scripts.any { it == "adService.onAdError(`busy`)" })

            destroyed = true
            var answer: BidResult? = null
            // Once destroyed, the callback form answers at once, with no looper idling, and never
            // runs the block.
            flow.bid({ answer = it }) { fail("bid ran"); error("unreachable") }
            assertEquals(BidResult.Failure("Instance is destroyed"), answer)
            assertEquals(BidResult.Failure("Instance is destroyed"), onMain { flow.bid(AdService.LoadParams()) { "x" } })
            flow.load(bid("r1"))
            assertEquals("Instance is destroyed", log.last())
        } finally {
            // The finally block destroys the SDK even if an assertion fails.
            sdk.onDestroy()
        }
    }

    @Test
    fun adServiceLoadAnswersUninitialisedAndErrorFields() {
        var loadAnswer: JavaScriptEngine.EvaluateResult = JavaScriptEngine.EvaluateSuccess("""{"error":"no fill"}""")
        val engine = FakeEngine { if (it.startsWith("adService.load")) loadAnswer else JavaScriptEngine.EvaluateSuccess("{}") }
        // With no SDK at all, load fails before anything is sent to the engine.
        assertEquals(AdService.Result.Failure("Solrivia SDK not initialized"), onMain { AdService(null, engine).load() })
        val sdk = SolriviaMobileInternal(Initialization(engine), InitParamsHolder, engine)
        try {
            val service = AdService(sdk, engine)
            // With an SDK that has not run init yet, load fails the same way and also sends a
            // "bid-failed" event to the engine.
            assertEquals(AdService.Result.Failure("Solrivia SDK not initialized"), onMain { service.load() })
            assertTrue(engine.scripts.any { it.startsWith("adService.sendEvent(`bid-failed`, 2,") })
            onMain { sdk.init(InitParams(key = "http://127.0.0.1:1")) }
            // An "error" field in the load answer becomes the failure message.
            assertEquals(AdService.Result.Failure("no fill"), onMain { service.load() })
            loadAnswer = JavaScriptEngine.EvaluateFailure("script broke")
            // An engine failure passes its message through unchanged.
            assertEquals(AdService.Result.Failure("script broke"), onMain { service.load() })
        } finally {
            sdk.onDestroy()
        }
    }

    @Test
    fun renderWithFallbackTriesTheFallbackOnlyWhenGiven() {
        val engine = FakeEngine()
        val service = AdService(null, engine)
        val bad = WebViewScene("<p>bad</p>")
        val fallback = WebViewScene("<p>fallback</p>")
        // render answers "ok" only when given exactly the fallback scene list.
        val render: suspend (List<Scene>?) -> String = { if (it == listOf(fallback)) "ok" else "broken" }
        // renderWithFallback suspends but needs no looper here, so runBlocking is enough.
        fun run(fallbackScene: Scene?) = runBlocking {
            renderWithFallback(service, listOf(bad), fallbackScene, { it == "ok" }, { "error $it" }, render)
        }
        // With no fallback, the broken result is returned as it is and nothing is sent to the
        // engine.
        assertEquals("broken", run(null))
        assertTrue(engine.scripts.isEmpty())
        assertEquals("ok", run(fallback))
        assertEquals(2, engine.scripts.size)
        // With a fallback, a bad-creative event carrying the text from the error lambda is sent
        // first. fallback-shown follows, and the fallback's "ok" is returned.
        assertTrue(engine.scripts[0].contains("`bad-creative`") && engine.scripts[0].contains("`error broken`"))
        assertTrue(engine.scripts[1].contains("`fallback-shown`"))
    }
}
