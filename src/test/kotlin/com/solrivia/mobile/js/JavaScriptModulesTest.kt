/*
 * Calls each JavaScriptModules method the way the bridge pump does, by name with JSON props, and
 * checks the reply strings. It covers fetch against a local HttpServer, setTimeout, both key-value
 * stores, app, device and device-context data, openUrl, the view controller, the WebView channel,
 * the no-op kits and error replies. call() runs the method on an IO coroutine and idles the main
 * looper while waiting, so methods that move to the main thread can finish. url() stores each
 * request body in received, and tearDown stops the server and clears the init params.
 */
package com.solrivia.mobile.js

import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.SdkPlugin
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.zip.GZIPInputStream
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.serialization.json.Json
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class JavaScriptModulesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val controller = AdViewController()
    private val channel = DefaultWebViewChannel()
    private val modules = modules()
    /**
     * Port 0 lets the system pick a free port, read back when the URL is built.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private var received = ByteArray(0)

    private fun modules() = JavaScriptModules(
        Fetch(), AndroidAppDataService(context, InitParamsHolder),
        DeviceDataServiceModule(AndroidDeviceDataService(context, SdkPlugin.Native)),
        DefaultAdDialog(AndroidAdDialog(context, channel)), AndroidLocalStorage(context),
        AndroidDeviceContextService(context), controller, AndroidApplication(context), channel,
        NoOpStoreKit(), NoOpAdAttributionKit(),
    )

    /** Calls [method] as the bridge pump does and waits, idling the main looper, for its answer. */
    private fun call(method: String, props: String? = null, jsModules: JavaScriptModules = modules): String {
        val answer = CompletableDeferred<String>()
        CoroutineScope(Dispatchers.IO).launch {
            // The last callback drops script calls, since only the reply is checked.
            jsModules.callMethod(method, props?.let { Json.parseToJsonElement(it) }, { answer.complete(it) }, {})
        }
        // Polls up to 1000 times, 10 ms apart (about ten seconds), idling the main looper each
        // time.
        repeat(1000) {
            if (answer.isCompleted) return answer.getCompleted()
            shadowOf(Looper.getMainLooper()).idle()
            Thread.sleep(10)
        }
        error("$method did not answer")
    }

    private fun url(path: String): String {
        server.createContext(path) { exchange ->
            received = exchange.requestBody.readBytes()
            // The body holds a backtick, a dollar-brace sequence and a backslash, the characters a
            // template literal needs escaped.
            val body = "a`b\${c}\\".encodeToByteArray()
            // /missing answers 404 so status and statusText can be checked; any other path answers
            // 200.
            exchange.sendResponseHeaders(if (path == "/missing") 404 else 200, body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        server.start()
        return "http://127.0.0.1:${server.address.port}$path"
    }

    @After
    fun tearDown() {
        server.stop(0)
        InitParamsHolder.params = null
    }

    @Test
    fun fetchAnswersStatusAndTheBodyEscapedForATemplateLiteral() {
        val resource = url("/missing")
        // Each of the three characters comes back preceded by a backslash inside the backtick
        // body.
        assertEquals(
            "{status:404,statusText:`Not Found`,url:`$resource`,body:`a\\`b\\\${c}\\\\`}",
            call("fetch", """{"resource":"$resource","props":{}}"""),
        )
    }

    @Test
    fun fetchGzipsFlaggedBodiesSendsAndAnswersBinaryAsBase64AndAnswersErrors() {
        val resource = url("/gz")
        // A Content-Encoding: gzip header makes fetch compress the body it sends.
        call("fetch", """{"resource":"$resource","props":{"method":"POST","headers":{"Content-Encoding":"gzip"},"body":"hello"}}""")
        assertEquals("hello", GZIPInputStream(received.inputStream()).readBytes().decodeToString())
        // With binary true, the Base64 body is sent as the bytes 0, 1, -1 checked below, and the
        // reply body comes back Base64-encoded.
        val answer = call("fetch", """{"resource":"$resource","props":{"method":"POST","body":"AAH/","binary":true}}""")
        assertEquals(listOf<Byte>(0, 1, -1), received.toList())
        assertTrue(answer, answer.endsWith("body:`YWBiJHtjfVw=`}"))
        // With the server stopped the request fails, and props without a resource also answer an
        // error.
        server.stop(0)
        assertTrue(call("fetch", """{"resource":"$resource","props":{}}""").startsWith("{ error: `"))
        assertTrue(call("fetch", "{}").startsWith("{ error: `"))
    }

    @Test
    fun setTimeoutAnswersAfterTheDelay() {
        val start = System.currentTimeMillis()
        assertEquals("{}", call("setTimeout", """{"milliseconds":300}"""))
        // setTimeout answers no earlier than the requested delay.
        assertTrue(System.currentTimeMillis() - start >= 300)
    }

    @Test
    fun localStoragePersistsAndMemoryCacheKeepsItems() {
        for (store in listOf("localStorage", "inAppMemoryCache")) {
            // The backtick in the value is escaped in the getItem reply.
            assertEquals("{}", call("$store.setItem", """{"key":"k","value":"v`1"}"""))
            // A second set of modules: the device storage and the process cache outlive one engine.
            assertEquals("{ value: `v\\`1` }", call("$store.getItem", """{"key":"k"}""", modules()))
            assertEquals("{ value: null }", call("$store.getItem", """{"key":"other"}"""))
        }
    }

    @Test
    fun appDeviceDataAndDeviceContextAnswerJson() {
        // The adServer in the app data comes from these init params, which tearDown clears.
        InitParamsHolder.params = InitParams("http://127.0.0.1:1")
        val app = Json.parseToJsonElement(call("appDataService.getAppData")).toString()
        assertTrue(app, app.contains(""""applicationId":"${context.packageName}"""") && app.contains(""""adServer":"http://127.0.0.1:1""""))
        val device = call("deviceDataService.getDeviceData")
        assertTrue(device, device.contains(""""os":"android"""") && device.contains(""""screenWidth":"""))
        val deviceContext = call("deviceContextService.getDeviceContext")
        assertTrue(deviceContext, deviceContext.contains(""""kotlin_version":"${KotlinVersion.CURRENT}""""))
        // Priority-only do-not-disturb is do-not-disturb too.
        val notifications = context.getSystemService(NotificationManager::class.java)!!
        shadowOf(notifications).setNotificationPolicyAccessGranted(true)
        notifications.setInterruptionFilter(NotificationManager.INTERRUPTION_FILTER_PRIORITY)
        val priorityOnly = call("deviceContextService.getDeviceContext")
        assertTrue(priorityOnly, priorityOnly.contains(""""doNotDisturbOn":true"""))
    }

    @Test
    fun openUrlStartsAnIntentAndViewControllerReachesTheAd() {
        // openUrl starts an ACTION_VIEW intent for the given URL.
        assertEquals("{}", call("application.openUrl", """{"url":"https://example.com/x"}"""))
        val intent = shadowOf(context as android.app.Application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW to "https://example.com/x", intent.action to intent.dataString)
        val seen = mutableListOf<Any>()
        // The controller's handlers receive the scene index and then the dismiss, in call order.
        controller.onSwitch = { seen += it }
        controller.onDismiss = { seen += "dismiss" }
        assertEquals("{}", call("adViewController.switchScene", """{"scene":2}"""))
        assertEquals("{}", call("adViewController.dismiss"))
        assertEquals(listOf<Any>(2, "dismiss"), seen)
        assertEquals("{}", call("webViewChannel.subscribe"))
        assertEquals("{}", call("webViewChannel.sendCommand", """{"a":1}"""))
    }

    @Test
    fun noOpKitsAnswerEmptyAndBadParamsOrUnknownMethodsAnswerErrors() {
        assertEquals("{}", call("storeKit.showProductPage", """{"parameters":{}}"""))
        assertEquals("{}", call("storeKit.dismissOverlay"))
        assertEquals("{}", call("adAttributionKit.handleTap", """{"parameters":{}}"""))
        // Missing or null parameters get this quoted-key JSON error, unlike the backtick form used
        // for unknown methods.
        val missing = """{"error": "params is empty or invalid"}"""
        assertEquals(missing, call("storeKit.trackImpression"))
        assertEquals(missing, call("adAttributionKit.beginView", """{"parameters":null}"""))
        // Parameters that are not an object also answer an error.
        assertTrue(call("storeKit.showOverlay", """{"parameters":1}""").startsWith("{\"error\": "))
        assertEquals("{ error: `method 'nope' is not found` }", call("nope"))
    }
}
