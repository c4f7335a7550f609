/*
 * Tests JavaScriptEngineBase's bridge pump through ScriptedEngine, which answers scripts from a
 * queue. It also tests the engine from createJavaScriptEngine, for bundle fallback and for
 * restarting after a failed evaluation. Log events come from the engine's coroutines, so they go
 * into a CopyOnWriteArrayList that the test thread reads while they are written. Each engine is
 * closed at the end of its test.
 */
package com.solrivia.mobile.js

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogEvent
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.waitUntil
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import java.util.concurrent.CopyOnWriteArrayList
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JavaScriptEngineTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val events = CopyOnWriteArrayList<LogEvent>()
    private val logService = object : LogService {
        override suspend fun send(event: LogEvent) {
            events += event
        }
    }
    private val appData = AndroidAppDataService(context, InitParamsHolder)

    private fun modules(): JavaScriptModules {
        // Each call builds a fresh module set around a new channel.
        val channel = DefaultWebViewChannel()
        return JavaScriptModules(
            Fetch(), appData, DeviceDataServiceModule(AndroidDeviceDataService(context, SdkPlugin.Native)),
            DefaultAdDialog(AndroidAdDialog(context, channel)), AndroidLocalStorage(context),
            AndroidDeviceContextService(context), AndroidApplication(context), channel, NoOpStoreKit(), NoOpAdAttributionKit(),
        )
    }

    /**
     * By default every HTTP request fails, so no bundle can be downloaded.
     */
    private fun bundleSource(client: HttpClient = HttpClient(MockEngine { error("offline") })) =
        JSBundleSource(context.cacheDir.path, appData, logService, httpClient = client)

    /** Answers pullMessages from [pulls], then "[object Promise]"; every other script answers "true". */
    private inner class ScriptedEngine(vararg pulls: String) : JavaScriptEngineBase(modules(), bundleSource(), logService) {
        // A short retry delay keeps the non-JSON retry within the test's waits.
        override val bridgeRetryDelayMs = 10L
        val scripts = CopyOnWriteArrayList<String>()
        // One answer is used per pullMessages script; once the queue is empty, every pull answers
        // "[object Promise]".
        private val answers = ArrayDeque(pulls.toList())

        override suspend fun mainScriptFallback() = error("not used")

        override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult {
            scripts += script
            val pull = script.startsWith("javaScriptEngineBridge.pullMessages")
            return JavaScriptEngine.EvaluateSuccess(if (pull) answers.removeFirstOrNull() ?: "[object Promise]" else "true")
        }
    }

    @Test
    fun pumpAnswersEachMessageRetriesNonJsonAndStopsOnAPromise() {
        // Pull 1 calls unknown method 'nope' as message 7 and is answered through callResult. Pull
        // 2 is not JSON, so it is logged and retried after the delay. Pull 3 is a promise, which
        // is logged and ends the pump.
        val engine = ScriptedEngine("""[{"id":7,"method":"nope"}]""", "oops")
        engine.readBridgeMessages()
        waitUntil { events.any { it.error == "promise-return unsupported: [object Promise]" } }
        assertEquals(
            "javaScriptEngineBridge.callResult({messageId:7,payload:{ error: `method 'nope' is not found` }});",
            engine.scripts.single { it.contains("callResult") },
        )
        assertEquals("oops", events.first { it.name == "engine-base-bridge-non-json" }.error)
        // Five retry delays pass and there are still three pulls, so the pump stopped after the
        // promise.
        Thread.sleep(50)
        assertEquals(3, engine.scripts.count { it.contains("pullMessages") })
        engine.close()
    }

    @Test
    fun engineFallsBackToThePackagedBundleWhenTheNewOneDoesNotLoad() {
        JSBundleSource.resetForTests()
        // Offers a newer 9.0.0 bundle whose script defines only status = '{}'.
        val client = HttpClient(MockEngine { request ->
            respond(if (request.url.encodedPath.endsWith("info.json")) """{"version":"9.0.0"}""" else "var status = '{}';")
        })
        val engine = createJavaScriptEngine(context, modules(), bundleSource(client), logService) { LogContext() }
        val result = runBlocking { engine.evaluateJavaScript("JSON.parse(status).version + ' ' + typeof adService") }
        // "1.0.0 object" means status came from the packaged bundle, which also defines adService;
        // the downloaded script alone gives no version and no adService.
        assertEquals(JavaScriptEngine.EvaluateSuccess("1.0.0 object"), result)
        engine.close()
    }

    @Test
    fun aFailedEvaluationClosesTheIsolateAndTheNextOneStartsAnew() {
        val engine = createJavaScriptEngine(context, modules(), bundleSource(), logService) { LogContext() }
        // The failed evaluation closes the isolate, so isStarted() stays false until the pump
        // starts it again.
        assertTrue(runBlocking { engine.evaluateJavaScript("throw new Error('boom')") } is JavaScriptEngine.EvaluateFailure)
        // The bridge pump's next call starts it again.
        waitUntil { engine.isStarted() }
        assertEquals(JavaScriptEngine.EvaluateSuccess("ab"), runBlocking { engine.evaluateJavaScript("'a' + 'b'") })
        engine.close()
    }
}
