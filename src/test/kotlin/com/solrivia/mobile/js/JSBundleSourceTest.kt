/*
 * Checks dotted-version comparison and JSBundleSource.load, with HTTP answered in memory.
 * info.json is served as given and any other URL answers with its own address, so each Success
 * names the bundle URL it fetched. Each load resets JSBundleSource's shared state first and
 * reports 1.0.0 as the current version.
 */
package com.solrivia.mobile.js

import com.solrivia.ktx.compareVersions
import com.solrivia.mobile.js.modules.AppData
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.logger.LogEvent
import com.solrivia.mobile.logger.LogService
import io.ktor.client.HttpClient
import io.ktor.client.engine.mock.MockEngine
import io.ktor.client.engine.mock.respond
import io.ktor.http.HttpStatusCode
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class JSBundleSourceTest {
    private val events = mutableListOf<LogEvent>()
    private val logService = object : LogService {
        override suspend fun send(event: LogEvent) {
            events += event
        }
    }
    private val appData = object : AppDataServiceBase() {
        override fun getAppData() = AppData(applicationId = "app")
    }

    // Serves [info] as info.json and names the requested url as any bundle's body.
    private fun load(info: String, status: HttpStatusCode = HttpStatusCode.OK): JSBundleSource.Result {
        JSBundleSource.resetForTests()
        val client = HttpClient(MockEngine { request ->
            if (request.url.encodedPath.endsWith("info.json")) respond(info, status) else respond("from ${request.url}")
        })
        return runBlocking { JSBundleSource("/tmp", appData, logService, httpClient = client).load("1.0.0") }
    }

    @Test
    fun compareVersionsComparesNumberByNumber() {
        // Versions compare segment by segment as numbers, with missing segments as zero: 10 beats
        // 9, and "2" equals "2.0.0".
        assertEquals(1, "1.10".compareVersions("1.9"))
        assertEquals(-1, "1.2".compareVersions("1.2.1"))
        assertEquals(0, "2".compareVersions("2.0.0"))
        assertEquals(-1, "0.9.9".compareVersions("1"))
    }

    @Test
    fun loadTakesANewerBundleUnlessTheSdkOrOsIsTooOld() {
        val newer = load("""{"version":"1.1.0"}""") as JSBundleSource.Result.Success
        assertEquals("from https://sdk.adsdk.example/bundle.js" to "1.1.0", newer.bundle to newer.info.version)
        // Same version, but the Android entry under "app", which is also this appData's
        // application id, is at 1.0.1 and is fetched from its own URL.
        val forApp = load("""{"version":"1.0.0","appBundle":{"android":{"app":{"version":"1.0.1","url":"https://b.example/app.js"}}}}""")
        assertEquals("from https://b.example/app.js", (forApp as JSBundleSource.Result.Success).bundle)
        assertEquals(JSBundleSource.Result.NoUpdates, load("""{"version":"1.0.0"}"""))
        // A newer bundle whose minimum SDK version or Android API level exceeds the running one
        // fails instead of loading.
        assertEquals(
            JSBundleSource.Result.Failure("New js bundle required SDK version 99.0 or higher"),
            load("""{"version":"1.1.0","minSdkVersion":{"android":"99.0"}}"""),
        )
        assertEquals(
            JSBundleSource.Result.Failure("New js bundle required OS version 99 or higher"),
            load("""{"version":"1.1.0","minOsVersion":{"androidSdk":"99"}}"""),
        )
    }

    @Test
    fun loadFailureIsAnsweredAndLogged() {
        // A server error fails the load and sends exactly one log event.
        val result = load("<html>down</html>", HttpStatusCode.InternalServerError)
        assert(result is JSBundleSource.Result.Failure) { result }
        assertEquals(listOf("bundle-source-load-failed"), events.map { it.name })
    }
}
