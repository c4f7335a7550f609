/*
 * Runs InterstitialAd from load to close against a local AdServer, with SolriviaMobile initialized
 * afresh for each test and PageShadow collecting every WebView created. A load asks the server for
 * a bid and renders its creative in a page, and play() settles that page's renderer, after which
 * onLoaded fires. show() starts InterstitialAdActivity, which launch() builds, and close() calls
 * the creative's MRAID close. Callbacks append to events in order, and the helpers wait on that
 * list and on the page list, so they must be called in the order the ad produces those events.
 */
package com.solrivia.mobile.interstitialads

import android.app.Application
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.InitSuccess
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.SdkPlugin
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.onMain
import com.solrivia.mobile.waitUntil
import com.solrivia.stubs.adserver.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.solrivia.mobile.PageShadow
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class InterstitialAdTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * Started per test instance and stopped in tearDown, so each test has its own server.
     */
    private val server = AdServer().start()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // The page list lives outside the test instance, so it is cleared to count pages from
        // zero.
        PageShadow.pages.clear()
        // Clears SDK state left by an earlier test before initializing against this test's server.
        SolriviaMobile.onDestroy()
        assertEquals(InitSuccess, onMain { SolriviaMobile.initialize(app, InitParams(key = server.address)) })
    }

    @After
    fun tearDown() {
        SolriviaMobile.onDestroy()
        server.stop()
    }

    private fun <T : InterstitialAdBase> T.logged() = apply {
        onLoaded = { events += "loaded" }
        onDisplayed = { events += "displayed" }
        onClosed = { events += "closed" }
        onFailed = { events += "failed: $it" }
    }

    /** Plays the renderer for the newest page: it finishes loading, or its render process is gone. */
    private fun play(finish: Boolean = true): WebView {
        // A page beyond the number of "loaded" events is taken as the one awaiting its renderer.
        // The wait afterwards means "loaded" fires even when the renderer is lost.
        val loaded = events.count { it == "loaded" }
        waitUntil { PageShadow.pages.size > loaded }
        val page = PageShadow.pages.last()
        val client = shadowOf(page).webViewClient
        if (finish) client.onPageFinished(page, "http://localhost") else client.onRenderProcessGone(page, null)
        waitUntil { events.count { it == "loaded" } > loaded }
        return page
    }

    /** Launches the activity that show() started. */
    private fun launch(): ActivityController<InterstitialAdActivity> {
        // show() starts the activity asynchronously, hence the wait; the intent is consumed and
        // checked to target InterstitialAdActivity.
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        val intent = shadowOf(app).nextStartedActivity
        assertEquals(InterstitialAdActivity::class.java.name, intent.component?.className)
        return Robolectric.buildActivity(InterstitialAdActivity::class.java, intent).setup()
    }

    /** The creative closes itself (MRAID close), which finishes the activity. */
    private fun close(page: WebView, activity: ActivityController<InterstitialAdActivity>) {
        (shadowOf(page).getJavascriptInterface("mraidJsInterface") as BaseMraidJsInterface).close()
        // The activity finishes some time after the MRAID close; destroy() completes its lifecycle
        // before the test checks for "closed".
        waitUntil { activity.get().isFinishing }
        activity.destroy()
    }

    @Test
    fun loadShowAndCloseReportEachOncePerAd() {
        val ad = InterstitialAd(app).logged()
        val result = onMain { ad.load(LoadParams(placementName = "level")) } as InterstitialLoadSuccess
        // The bid request marks the ad as not rewarded, and nothing is reported until the renderer
        // finishes.
        assertTrue(server.bids.last().contains("\"rewarded\":false"))
        assertTrue(events.isEmpty())
        val page = play()
        // The served creative names the placement it was bid for.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("Ad for level"))
        ad.show()
        val activity = launch()
        assertEquals(listOf("loaded", "displayed"), events)
        close(page, activity)
        assertEquals(listOf("loaded", "displayed", "closed"), events)

        // Shown again: the same ad reports neither display nor close a second time.
        ad.show()
        close(page, launch())
        assertEquals(listOf("loaded", "displayed", "closed"), events)
        // A new load is a new ad.
        val next = onMain { ad.load() } as InterstitialLoadSuccess
        assertFalse(next.responseData.requestId == result.responseData.requestId)
        ad.show()
        close(play(), launch())
        assertEquals(listOf("loaded", "displayed", "closed", "loaded", "displayed", "closed"), events)
        ad.destroy()
    }

    @Test
    fun showBeforeLoadAndNoFillFail() {
        val ad = InterstitialAd(app).logged()
        // With nothing loaded, show fails with "not loaded"; waiting keeps it ahead of the load
        // below.
        ad.show()
        waitUntil { events.isNotEmpty() }
        // A bid floor of 100 gets no fill from this server, and the failed load leaves nothing to
        // show.
        assertEquals(InterstitialLoadFailure("no fill"), onMain { ad.load(LoadParams(bidFloor = 100.0)) })
        ad.show()
        waitUntil { events.size == 2 }
        assertEquals(listOf("failed: not loaded", "failed: not loaded"), events)
        assertNull(shadowOf(app).nextStartedActivity)
        // Neither failure created a page.
        assertTrue(PageShadow.pages.isEmpty())
    }

    @Test
    fun bidThenLoadShowsTheBidAndTheShowingAdRefusesSplitLoads() {
        val ad = InterstitialAd(app).logged()
        val bid = onMain { ad.bid(LoadParams(placementName = "split")) } as BidResult.Success
        ad.load(bid)
        val page = play()
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("Ad for split"))
        // The server receives a bid-displayed event for this bid's requestId before show() is
        // called.
        waitUntil { server.events.any { it.contains("\"bid-displayed\"") && it.contains(bid.responseData.requestId!!) } }
        ad.show()
        val activity = launch()

        val second = onMain { ad.bid() } as BidResult.Success
        // While the first ad is on screen, loading another bid fails with "an ad is currently
        // showing".
        ad.load(second)
        waitUntil { events.size == 3 }
        assertEquals(listOf("loaded", "displayed", "failed: Load failure: an ad is currently showing"), events)
        close(page, activity)

        // Once closed, the held bid loads; its render fails, so show reports it as a bad creative
        // (displayed, then closed) and the ad no longer counts as showing.
        ad.load(second)
        // The renderer is lost, but play() still sees "loaded" fire.
        play(finish = false)
        ad.show()
        waitUntil { events.size == 7 }
        assertEquals(listOf("closed", "loaded", "displayed", "closed"), events.drop(3))
        // The bad creative's show started no activity.
        assertNull(shadowOf(app).nextStartedActivity)
        ad.load(onMain { ad.bid() } as BidResult.Success)
        // A fresh bid loads normally once the failed ad has reported its close.
        play()
        assertEquals(listOf("closed", "loaded", "displayed", "closed", "loaded"), events.drop(3))
        ad.destroy()
    }

    @Test
    fun rewardedSubclassAsksForARewardedBidAndDestroyClosesTheEngine() {
        val appData = AndroidAppDataService(app, InitParamsHolder)
        val device = AndroidDeviceDataService(app, SdkPlugin.Native)
        val channel = DefaultWebViewChannel()
        val logService = FetchLogService(FetchLogTransport(Fetch()))
        val modules = JavaScriptModules(
            Fetch(), appData, DeviceDataServiceModule(device), DefaultAdDialog(AndroidAdDialog(app, channel)),
            AndroidLocalStorage(app), AndroidDeviceContextService(app), null, AndroidApplication(app), channel,
            NoOpStoreKit(), NoOpAdAttributionKit(),
        )
        // The engine is assembled by hand so the subclass shares its channel and the test can
        // watch isStarted().
        val engine = createJavaScriptEngine(
            app, modules, JSBundleSource(app.cacheDir.absolutePath, appData, logService), logService, logContextFromAppData(appData),
        )
        val rewarded = object : InterstitialAdBase(
            AndroidAdDialog(app, channel), AdViewController(), device, engine, AndroidTestModeHelper(), AndroidClickManager(app),
        ) {
            // The only override; it turns the bid request's rewarded flag to true.
            override fun isRewarded() = true
        }
        onMain { rewarded.load() } as InterstitialLoadSuccess
        assertTrue(server.bids.last().contains("\"rewarded\":true"))
        assertTrue(engine.isStarted())
        // A second destroy() is accepted; the engine stops asynchronously, hence the wait.
        rewarded.destroy()
        rewarded.destroy()
        waitUntil { !engine.isStarted() }
    }
}
