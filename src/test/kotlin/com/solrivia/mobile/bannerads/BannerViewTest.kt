/*
 * Tests BannerView with the real SDK singleton against the stub ad server: the load and bid paths,
 * display, click, close, failures and replacing one ad with the next. PageShadow collects every
 * web view a scene is loaded into, so finishPage can play the renderer by calling onPageFinished
 * on the newest one. waitUntil and onMain idle the main looper while they wait. setUp clears the
 * collected pages and destroys the SDK, so each test starts uninitialised with no pages left over.
 * tearDown destroys it again and stops the server.
 */
package com.solrivia.mobile.bannerads

import android.app.Activity
import android.app.Application
import android.os.Looper
import android.webkit.WebView
import android.widget.FrameLayout
import androidx.test.core.app.ApplicationProvider
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.InitParams
import com.solrivia.mobile.InitSuccess
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.SolriviaMobile
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdWebView
import com.solrivia.mobile.ads.BaseMraidJsInterface
import com.solrivia.mobile.ktx.dpToPx
import com.solrivia.mobile.onMain
import com.solrivia.mobile.waitUntil
import com.solrivia.stubs.adserver.AdServer
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.solrivia.mobile.PageShadow
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [PageShadow::class])
class BannerViewTest {
    /**
     * A banner built on the application context is in no window, so it cannot be displayed until
     * it is set into an activity.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A new stub server per test; its address is the init key.
     */
    private val server = AdServer().start()
    private val events = mutableListOf<String>()

    @Before
    fun setUp() {
        // pages lives in a companion object and is shared by every test, so it must be emptied
        // first.
        PageShadow.pages.clear()
        SolriviaMobile.onDestroy()
    }

    @After
    fun tearDown() {
        SolriviaMobile.onDestroy()
        server.stop()
    }

    private fun initialize() =
        assertEquals(InitSuccess, onMain { SolriviaMobile.initialize(app, InitParams(key = server.address)) })

    /**
     * Builds a banner that logs each of its callbacks into events.
     */
    private fun banner(activity: Activity? = null) = BannerView(activity ?: app).apply {
        onLoaded = { events += "loaded" }
        onDisplayed = { events += "displayed" }
        onClicked = { events += "clicked" }
        onClosed = { events += "closed" }
        onFailed = { events += "failed: $it" }
    }

    /** Plays the renderer: the newest scene page finishes loading. */
    private fun finishPage(): WebView {
        // The page is recorded when the scene loads into it. The test then finishes it and waits
        // for the "loaded" that follows.
        waitUntil { PageShadow.pages.isNotEmpty() }
        val page = PageShadow.pages.last()
        shadowOf(page).webViewClient.onPageFinished(page, "http://localhost")
        waitUntil { "loaded" in events }
        return page
    }

    @Test
    fun loadShowsTheBidThenClicksAndCloses() {
        initialize()
        val banner = banner()
        var result: BannerLoadResult? = null
        var onMainThread = false
        // The callback records whether it ran on the main thread.
        banner.load(AdSize.BANNER_320x50, LoadParams(placementName = "home")) {
            onMainThread = Looper.myLooper() == Looper.getMainLooper()
            result = it
        }
        waitUntil { result != null }
        assertTrue(onMainThread)
        // The load answer carries the bid's requestId.
        assertNotNull((result as BannerLoadSuccess).responseData.requestId)
        val page = finishPage()
        // The stub's creative text includes the placement name and a price.
        assertTrue(shadowOf(page).lastLoadDataWithBaseURL.data.contains("Ad for home at 0.5 USD"))
        // The child's height is 50 dp, converted to pixels.
        assertEquals(dpToPx(50, app).toInt(), banner.getChildAt(0).layoutParams.height)
        // The ad is loaded but not yet in a window, so no display has been reported.
        assertEquals(listOf("loaded"), events)

        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(banner)
        waitUntil { "displayed" in events }
        // Re-added to its window: no second impression (the list below has one display).
        activity.setContentView(FrameLayout(activity))
        activity.setContentView(banner)

        (page as AdWebView).isClicked = true
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://landing.example/offer")
        waitUntil { "clicked" in events }
        // The landing page is opened from the application context.
        assertEquals("https://landing.example/offer", shadowOf(app).nextStartedActivity.data.toString())

        (shadowOf(page).getJavascriptInterface("mraidJsInterface") as BaseMraidJsInterface).close()
        waitUntil { "closed" in events }
        assertEquals(listOf("loaded", "displayed", "clicked", "closed"), events)
        assertEquals(0, banner.childCount)
        // A second destroy must not throw.
        banner.destroy()
        banner.destroy()
    }

    @Test
    fun loadFailsBeforeInitializeAndWithoutFill() {
        // Before initialize, the suspend load answers a failure.
        assertEquals(BannerLoadFailure("Solrivia SDK not initialized"), onMain { banner().load() })
        initialize()
        val banner = banner()
        // With this bid floor the stub server answers no fill.
        assertEquals(BannerLoadFailure("no fill"), onMain { banner.load(loadParams = LoadParams(bidFloor = 100.0)) })
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(0, banner.childCount)
        // A failed load adds no child and loads no page.
        assertTrue(PageShadow.pages.isEmpty())
    }

    @Test
    fun bidThenLoadRendersTheBidOnce() {
        initialize()
        val banner = banner()
        // Bids first, then loads that result into the banner.
        val bid = onMain { banner.bid(AdSize.BANNER_320x50, LoadParams(placementName = "split")) } as BidResult.Success
        val requestId = bid.responseData.requestId!!
        banner.load(bid)
        assertTrue(shadowOf(finishPage()).lastLoadDataWithBaseURL.data.contains("Ad for split"))
        assertEquals(1, banner.childCount)

        // The same bid cannot be loaded twice. The second load fails with a message naming its
        // requestId.
        banner.load(bid)
        waitUntil { events.any { it.startsWith("failed") } }
        assertEquals("failed: Load failure: loaded result not found for request $requestId", events.last())

        // The next ad replaces this one, whose page is then destroyed.
        events.clear()
        banner.load(AdSize.BANNER_320x50, LoadParams()) {}
        // The second page shows up as pages[1].
        waitUntil { PageShadow.pages.size == 2 }
        shadowOf(PageShadow.pages[1]).webViewClient.onPageFinished(PageShadow.pages[1], "http://localhost")
        waitUntil { "loaded" in events }
        // Once the new page has loaded, the previous page has been destroyed.
        assertTrue(shadowOf(PageShadow.pages[0]).wasDestroyCalled())
        banner.destroy()
    }
}
