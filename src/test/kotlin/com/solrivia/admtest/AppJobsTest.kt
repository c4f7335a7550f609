/*
 * Drives MainActivity under Robolectric through Compose semantics nodes, with renders posted to an
 * in-process ADM backend whose endpoint is put into admEndpoint before the activity starts. The
 * WebViews recorded in PageShadow.pages let a test play the renderer by firing onPageFinished,
 * find close buttons and check what is attached. Full-screen formats start InterstitialAdActivity,
 * which the tests build by hand from the next started intent. Close-button delays and load
 * timeouts only pass when the main looper is idled, so a test idles it for exactly the delay it
 * needs.
 */
package com.solrivia.admtest

import android.app.Activity
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.AdWebView
import com.solrivia.mobile.interstitialads.InterstitialAdActivity
import com.solrivia.stubs.admbackend.AdmBackend
import com.sun.net.httpserver.HttpServer
import java.io.ByteArrayInputStream
import java.net.InetSocketAddress
import java.util.concurrent.CountDownLatch
import java.util.concurrent.atomic.AtomicInteger
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import com.solrivia.mobile.PageShadow
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The screen's jobs through MainActivity, rendering through the ADM backend stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp", shadows = [PageShadow::class])
class AppJobsTest {
    /**
     * JUnit builds a new instance for each test, so the list is emptied before the activity starts
     * and page indices begin at 0 in every test.
     */
    private val pages = PageShadow.pages.apply { clear() }
    /**
     * Set during construction because the compose rule launches MainActivity before any test body
     * runs.
     */
    private val backend = AdmBackend().also { admEndpoint = it.endpoint }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = backend.close()

    /**
     * Scrolls the node into view before clicking, so controls below the visible area can be
     * tapped.
     */
    private fun SemanticsNodeInteraction.tap() = performScrollTo().performClick()
    /**
     * onNode fails if more than one node matches, so this relies on the markup editor being the
     * only node with a set-text action.
     */
    private val editor get() = rule.onNode(hasSetTextAction())
    /**
     * By on-screen order, index 0 is the auto-fix switch and index 1 is debug_mode.
     */
    private fun toggle(index: Int) = rule.onAllNodes(isToggleable())[index]
    private fun text(text: String) = rule.onNodeWithText(text, substring = true)

    /**
     * The log is written after the backend replies, so this polls the semantics tree for up to 20
     * s until any node contains the text.
     */
    private fun waitFor(text: String) = rule.waitUntil(20_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    /** Plays the renderer: the page [index] finished loading. */
    private fun play(index: Int) {
        // Waits until the page at index exists, then fires onPageFinished once the UI is idle,
        // since no real page load finishes here.
        rule.waitUntil(20_000) { pages.size > index }
        rule.runOnIdle { shadowOf(pages[index]).webViewClient.onPageFinished(pages[index], "http://localhost") }
    }

    /**
     * Takes the second child of the page's parent as the close button, so a change in that
     * container's child order breaks these tests.
     */
    private fun closeButtonOf(page: WebView) = (page.parent as ViewGroup).getChildAt(1)

    /** Launches the full-screen activity that the dialog started. */
    private fun launchFullScreen() = Robolectric.buildActivity(
        InterstitialAdActivity::class.java,
        shadowOf(rule.activity.application).nextStartedActivity,
    ).setup()

    private fun render(markup: String) {
        editor.performTextReplacement(markup)
        rule.onNodeWithText("Render").tap()
    }

    @Test
    fun screenOpens() {
        rule.onNodeWithText("Nordale renderer").assertExists()
        listOf("Banner", "MREC", "Interstitial", "Rewarded", "Load file", "Adm is JSON-decoded", "debug_mode")
            .forEach { rule.onNodeWithText(it).assertExists() }
        rule.onNodeWithText("Render").assertIsEnabled()
        text("No output yet").assertExists()
    }

    @Test
    fun eachFormatKeepsItsOwnMarkupAndLog() {
        // The markup must reach the backend unchanged as the request's adm.
        render("<p>banner</p>")
        waitFor("bid response received")
        text("Banner request (debug=false)").assertExists()
        assertEquals("<p>banner</p>", backend.received.single().adm)

        // Switching format shows that format's own empty editor and log; switching back restores
        // the banner's markup and log.
        rule.onNodeWithText("MREC").tap()
        editor.assert(hasText(""))
        text("No output yet").assertExists()

        rule.onNodeWithText("Banner").tap()
        editor.assert(hasText("<p>banner</p>"))
        text("bid response received").assertExists()
    }

    @Test
    fun controlBytesTurnAutoFixOnAndRenderRepairsTheMarkup() {
        // The first tap turns auto-fix off, so the next assert shows that pasting markup with a
        // backspace byte switches it on again by itself.
        toggle(0).tap().assertIsOff()
        editor.performTextReplacement("<p>a\bb</p>")
        toggle(0).assertIsOn()
        text("auto-fix turned on").assertExists()

        // Rendering replaces the byte with a backslash and b, both in the editor and in the adm
        // sent.
        rule.onNodeWithText("Render").tap()
        waitFor("bid response received")
        text("auto-fixed: re-escaped 1 control byte(s)").assertExists()
        editor.assert(hasText("<p>a\\bb</p>"))
        assertEquals("<p>a\\bb</p>", backend.received.single().adm)

        // With markup present there are two Clear nodes, and the first clears the editor; with an
        // empty editor a single Clear clears the log, as the empty-markup test shows.
        rule.onAllNodes(hasText("Clear"))[0].tap()
        editor.assert(hasText(""))
    }

    @Test
    fun aPickedFileBecomesTheMarkupAndLargeMarkupIsSummarised() {
        val uri = Uri.parse("content://files/creative.html")
        // Registers 60,000 bytes behind the content URI, and the log reports the count with a
        // thousands separator.
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(60_000) { 'x'.code.toByte() }))
        rule.onNodeWithText("Load file").tap()
        val shadow = shadowOf(rule.activity)
        // Load file starts an ACTION_GET_CONTENT request for a result, which the test answers by
        // hand with the URI.
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Loaded 60,000 chars")

        rule.onAllNodes(hasText("Clear"))[0].tap()
        editor.assert(hasText(""))
    }

    @Test
    fun emptyMarkupGetsNoBidAndTheLogClears() {
        // An empty editor ends with the no-bid message, and Render is enabled again afterwards.
        rule.onNodeWithText("Render").tap()
        waitFor("bid response has no bid")
        rule.onNodeWithText("Render").assertIsEnabled()

        rule.onNodeWithText("Clear").tap()
        text("No output yet").assertExists()
    }

    @Test
    fun debugModeGoesIntoTheRequest() {
        // debug_mode starts off; one tap puts debugMode true into the request and into its log
        // line.
        toggle(1).tap().assertIsOn()
        render("<p>d</p>")
        waitFor("Banner request (debug=true)")
        waitFor("bid response received")
        assertEquals(true, backend.received.single().debugMode)
        assertEquals("com.nordale.demo-app", backend.received.single().app)
    }

    @Test
    fun bannerRenderShowsTheCreativeLogsItsEventsAndHideDestroysIt() {
        render("<a href=\"https://ads.test/landing\">ad</a>")
        play(0)
        waitFor("banner displayed")
        text("banner loaded").assertExists()
        // The banner is laid out at 320 by 50 inside its AdView.
        val page = pages.single() as AdWebView
        assertEquals(320 to 50, (page.parent as AdView).run { width to height })

        // isClicked is set before the override so the URL is handled as a tap; the test then
        // expects a logged click and an activity started for the landing URL.
        page.isClicked = true
        @Suppress("DEPRECATION")
        shadowOf(page).webViewClient.shouldOverrideUrlLoading(page, "https://ads.test/landing")
        waitFor("banner click: https://ads.test/landing")
        assertEquals("https://ads.test/landing", shadowOf(rule.activity.application).nextStartedActivity.dataString)

        // Hide removes the WebView from its parent.
        rule.onNodeWithText("Hide").tap()
        rule.waitForIdle()
        assertNull(page.parent)
    }

    @Test
    fun hideDuringARenderStopsItSoItsLateBidShowsNothing() {
        // A backend that answers the second render only once Hide was pressed; the screen starts
        // again to post to it.
        val hidden = CountDownLatch(1)
        // The first request, for the first render, is answered at once, and each later one blocks
        // until hidden is counted down.
        val requests = AtomicInteger()
        val slow = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0).apply {
            createContext("/") { exchange ->
                if (requests.incrementAndGet() > 1) hidden.await()
                val body = """{"seatbid":[{"bid":[{"id":"1","price":1.0,"adm":"<p>ad</p>"}]}]}""".encodeToByteArray()
                // Failures while sending are swallowed, so a write to an exchange the client no
                // longer waits on does not throw in the server thread.
                runCatching { exchange.sendResponseHeaders(200, body.size.toLong()); exchange.responseBody.use { it.write(body) } }
            }
            start()
        }
        // Port 0 let the system pick a free port, which is read back from the server's address.
        admEndpoint = "http://127.0.0.1:${slow.address.port}/render"
        rule.activityRule.scenario.recreate()
        render("<p>first</p>")
        play(0)
        waitFor("banner loaded")
        // The second render is still waiting on the blocked backend when Hide is pressed, and
        // Render must be enabled again at once.
        rule.onNodeWithText("Render").tap()
        rule.onNodeWithText("Hide").tap()
        rule.onNodeWithText("Render").assertIsEnabled()
        // Releases the backend and gives the late bid half a second to arrive; it must create no
        // second page and bring back no Hide.
        hidden.countDown()
        Thread.sleep(500)
        rule.onNodeWithText("Hide").assertDoesNotExist()
        assertEquals(2, requests.get())
        assertEquals(1, pages.size)
        slow.stop(0)
    }

    @Test
    fun interstitialRenderShowsFullScreenAndItsCloseClearsTheStage() {
        rule.onNodeWithText("Interstitial").tap()
        render("<p>full</p>")
        play(0)
        waitFor("Interstitial loaded")
        // The dialog only starts the activity; the test builds and resumes it from the started
        // intent.
        val shown = launchFullScreen()
        waitFor("Interstitial displayed")
        // This single stage has no close_timeout, so its close button waits the 5000 ms default,
        // and as the last stage its close finishes the activity.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5))
        closeButtonOf(pages[0]).performClick()
        assertTrue(shown.get().isFinishing)
        shown.pause().stop().destroy()
        waitFor("Interstitial closed")
        rule.onNodeWithText("Hide").assertDoesNotExist()
    }

    @Test
    fun twoStageRenderSwitchesToTheSecondStageOnTheFirstClose() {
        rule.onNodeWithText("Interstitial").tap()
        // The first stage's close_timeout is 1000 ms, so one second of idling readies its close
        // button, which switches to the second scene instead of closing the ad.
        render("""{"stage_list":[{"html":"<p>1</p>","close_timeout":1000},{"html":"<p>2</p>"}]}""")
        waitFor("multi-stage ad (2 stages)")
        play(0)
        play(1)
        waitFor("Interstitial loaded")
        val shown = launchFullScreen()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        closeButtonOf(pages[0]).performClick()
        waitFor("switch scene \u2192 1")
        // After the switch only the second page is attached to the window.
        assertTrue(pages[1].isAttachedToWindow)
        assertFalse(pages[0].isAttachedToWindow)
        shown.pause().stop().destroy()
    }

    @Test
    fun aPageThatNeverFinishesFailsTheLoadAndClearsTheStage() {
        rule.onNodeWithText("Rewarded").tap()
        render("<p>never</p>")
        rule.waitUntil(20_000) { pages.isNotEmpty() }
        // onPageStarted without onPageFinished leaves the load pending, and 10 s of idling runs
        // out the 10000 ms load timeout, which fails the load.
        rule.runOnIdle { shadowOf(pages[0]).webViewClient.onPageStarted(pages[0], "http://localhost", null) }
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10))
        waitFor("load failed: WebView load timed out in 10000 ms")
        rule.onNodeWithText("Hide").assertDoesNotExist()
        rule.onNodeWithText("Render").assertIsEnabled()
    }
}
