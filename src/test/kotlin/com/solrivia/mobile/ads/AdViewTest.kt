/*
 * Robolectric tests for AdView, its AdWebView page and AdWebViewClient, and the banner MRAID
 * bridge. The qualifiers fix a 400×700 dp screen at xhdpi, so each dp is 2 px. SizedWebView lets
 * the page take the frame it is laid out in, which the bridge's size and viewability answers
 * depend on. adView routes every AdView callback into events, so tests can check the order things
 * happened. startLoad starts load on the main scope and idles once, so the load is under way. Each
 * test then plays the page's finish, error or timeout by calling the client directly.
 */
package com.solrivia.mobile.ads

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebView
import android.widget.FrameLayout
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.ads.mraid.MraidEnv
import com.solrivia.mobile.ads.scene.BidExtClickBrowser
import com.solrivia.mobile.ads.scene.ButtonProps
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.bannerads.BannerMraidJsInterface
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import java.time.Duration
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadows.ShadowWebView
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.reflector.Direct
import org.robolectric.util.reflector.ForType
import org.robolectric.util.reflector.Reflector.reflector

@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h700dp-xhdpi", shadows = [AdViewTest.SizedWebView::class])
@OptIn(ExperimentalCoroutinesApi::class)
class AdViewTest {
    /** The host's web view never takes the frame it is laid out in; this one does, as a device's does. */
    @Implements(WebView::class)
    class SizedWebView : ShadowWebView() {
        /**
         * The real WebView this shadow stands for.
         */
        @RealObject
        lateinit var view: WebView

        /**
         * Robolectric calls this in place of WebView's setFrame. The reflector forwards to View's
         * own setFrame, so the view keeps the given bounds.
         */
        @Implementation
        protected fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean =
            reflector(ViewFrame::class.java, view).setFrame(left, top, right, bottom)
    }

    @ForType(View::class)
    interface ViewFrame {
        /**
         * Direct means the real View method runs, not a shadowed one.
         */
        @Direct
        fun setFrame(left: Int, top: Int, right: Int, bottom: Int): Boolean
    }

    /**
     * setup drives the activity to resumed, so views set as its content are attached to a window.
     */
    private val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
    private val events = mutableListOf<String>()
    /**
     * The main looper is paused, so queued work and delayed timers run only on idle or idleFor.
     */
    private val looper = shadowOf(Looper.getMainLooper())

    /**
     * Each view gets a new channel and a banner MRAID bridge built for its page.
     */
    private fun adView(scene: WebViewScene) =
        AdView(activity, scene, DefaultWebViewChannel(), false, { BannerMraidJsInterface(it) }).apply {
            onClick = { events += "button $it" }
            onCloseClick = { events += "close" }
            onSwitchScene = { events += "switch $it" }
            onDisplayed = { events += "displayed" }
            // The click is both logged and opened with the scene's clickBrowser, so tests can
            // check the activity that was started.
            onWebViewClick = { url -> events += "click $url"; AndroidClickManager(activity).processClick(url, scene.clickBrowser) }
        }

    /**
     * "loaded" is added only when load returns, which is how the test orders it against
     * "displayed".
     */
    private fun AdView.startLoad(): Deferred<AdView.LoadResult> = MainScope().async { load().also { events += "loaded" } }.also { looper.idle() }

    /**
     * The page is child 0. The scene's buttons follow as children 1 to 3.
     */
    private val AdView.page get() = getChildAt(0) as AdWebView
    /**
     * The shadow keeps the client set on the page, so tests can call its callbacks by hand.
     */
    private val AdView.client get() = shadowOf(page).webViewClient as AdWebViewClient

    @Test
    fun rendersSceneThenDisplaysAndShowsButtonsAfterTheirDelay() {
        val scene = defaultJson.decodeFromString(
            Scene.serializer(),
            """{"type":"webView","html":"<p>ad</p>","baseUrl":"https://ads.test/","env":{"appName":"Demo"},"buttons":[
               {"action":"CLOSE","visibleDelayMs":1500},
               {"action":"CLOSE","visibleDelayMs":1500,"disableDefaultBehavior":true},
               {"action":"SWITCH_SCENE","scene":1}]}""",
        ) as WebViewScene
        // Omitted fields decode to defaults: visibleDelayMs 0 and disableDefaultBehavior false.
        assertEquals(ButtonProps(ButtonProps.Action.CLOSE, 1500, true), scene.buttons[1])
        assertEquals(ButtonProps(ButtonProps.Action.SWITCH_SCENE, 0, false, 1), scene.buttons[2])
        assertEquals(MraidEnv("Demo"), scene.env)

        val view = adView(scene)
        // The view is attached before loading, so it can report a display once the page finishes.
        activity.setContentView(view)
        val result = view.startLoad()
        val loaded = shadowOf(view.page).lastLoadDataWithBaseURL
        assertEquals("https://ads.test/", loaded.baseUrl)
        // The scene's env is put in front of the html as a script that sets window.MRAID_ENV.
        assertEquals("""<script>window.MRAID_ENV = {"appName":"Demo"};</script><p>ad</p>""", loaded.data)
        // Nothing is reported while the page is still loading.
        assertTrue(events.isEmpty())

        view.client.onPageFinished(view.page, "https://ads.test/")
        looper.idle()
        // Finishing the page completes load with the view itself.
        assertEquals(AdView.LoadSuccess(view), result.getCompleted())
        // The caller hears of the load first, then of the display (once, though the page finished twice).
        assertEquals(listOf("loaded", "displayed"), events)

        val buttons = (1..3).map { view.getChildAt(it) }
        // The SWITCH_SCENE button has no delay and shows at once. Both CLOSE buttons wait 1500 ms.
        assertEquals(listOf(View.GONE, View.GONE, View.VISIBLE), buttons.map { it.visibility })
        // At 1400 ms the delayed buttons are still hidden. 100 ms more reaches 1500 and shows
        // them.
        looper.idleFor(Duration.ofMillis(1400))
        assertEquals(View.GONE, buttons[0].visibility)
        looper.idleFor(Duration.ofMillis(100))
        assertTrue(buttons.all { it.visibility == View.VISIBLE })
        buttons.forEach { it.performClick() }
        // Button 0 also closes by default. Button 1 sets disableDefaultBehavior, so only its click
        // is logged. Button 2 switches to scene 1.
        assertEquals(listOf("loaded", "displayed", "button 0", "close", "button 1", "button 2", "switch 1"), events)

        val page = view.page
        view.destroy()
        // Destroying the view takes the page out of it.
        assertNull(page.parent)
    }

    @Test
    fun loadEndsInErrorOnTimeoutAndOnlyOnce() {
        // This view is never attached to a window, so only load's own result is checked.
        val view = adView(WebViewScene("<p>slow</p>"))
        val result = view.startLoad()
        val page = view.page
        val client = view.client
        // A failed subresource is remembered. Its host and status appear in the timeout message as
        // "cdn.test:404".
        client.onReceivedHttpError(page, requestTo("https://cdn.test/a.js"), android.webkit.WebResourceResponse("text/plain", "utf-8", 404, "Not Found", null, null))
        // Starting the page starts the 10 000 ms timer: at 9 999 ms load is still pending, and 1
        // ms more ends it.
        client.onPageStarted(page, "about:blank", null)
        looper.idleFor(Duration.ofMillis(9_999))
        assertFalse(result.isCompleted)
        looper.idleFor(Duration.ofMillis(1))
        assertEquals(AdView.LoadFailure("WebView load timed out in 10000 ms; failed=cdn.test:404"), result.getCompleted())
        // A failed load also takes the page out of the view.
        assertNull(page.parent)

        // After the timeout, a late finish reports nothing; after a load, neither a timeout nor a lost renderer does.
        var finished = 0
        val errors = mutableListOf<String>()
        client.onFinishLoading = { finished++ }
        // This late finish does not call onFinishLoading. The single count comes from the client
        // below.
        client.onPageFinished(page, "about:blank")
        // 100 is this client's timeout in ms.
        val loaded = AdWebViewClient(100).apply { onFinishLoading = { finished++ }; onError = { errors += it } }
        val other = WebView(activity)
        loaded.onPageStarted(other, "about:blank", null)
        loaded.onPageCommitVisible(other, "about:blank")
        loaded.onPageFinished(other, "about:blank")
        looper.idleFor(Duration.ofMillis(100))
        // After a full start, commit and finish, neither 100 ms nor a lost renderer yields an
        // error. The client also answers true, meaning it handled the loss.
        assertTrue(loaded.onRenderProcessGone(other, null))
        assertEquals(1, finished)
        assertTrue(errors.isEmpty())
        val gone = AdWebViewClient().apply { onError = { errors += it } }
        // A client that never loaded reports a lost renderer as an error. didCrash shows null
        // because no detail was given.
        gone.onRenderProcessGone(other, null)
        assertEquals(listOf("WebView render process gone (didCrash=null)"), errors)
        // A redirect starts the page twice: two timers, one error.
        val redirected = AdWebViewClient(100).apply { onError = { errors += it } }
        repeat(2) { redirected.onPageStarted(other, "about:blank", null) }
        looper.idleFor(Duration.ofMillis(100))
        // Only one timeout error is added, though two starts armed timers.
        assertEquals(listOf("WebView render process gone (didCrash=null)", "WebView load timed out in 100 ms"), errors)
    }

    /**
     * A minimal request: only its url feeds the host in the timeout message.
     */
    private fun requestTo(url: String) = object : android.webkit.WebResourceRequest {
        override fun getUrl() = android.net.Uri.parse(url)
        override fun isForMainFrame() = false
        override fun isRedirect() = false
        override fun hasGesture() = false
        override fun getMethod() = "GET"
        override fun getRequestHeaders() = emptyMap<String, String>()
    }

    @Test
    fun tappedLinkIsReportedAndOpensCustomTabOrBrowser() {
        val view = adView(WebViewScene("<a href=x>x</a>"))
        activity.setContentView(view)
        view.startLoad()
        // A navigation the user did not start is dropped.
        assertTrue(view.client.shouldOverrideUrlLoading(view.page, "https://auto.test/"))
        assertTrue(events.isEmpty())

        val now = SystemClock.uptimeMillis()
        // A down then up on the page counts as a user tap, so the next navigation is reported and
        // opened.
        view.page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5f, 5f, 0))
        view.page.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 5f, 5f, 0))
        assertTrue(view.client.shouldOverrideUrlLoading(view.page, "https://land.test/"))
        assertEquals(listOf("click https://land.test/"), events)
        val tab = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, tab.action)
        assertEquals("https://land.test/", tab.dataString)
        // The session extra marks a Custom Tabs intent. A scene with the default click browser
        // gets one.
        assertTrue(tab.hasExtra("android.support.customtabs.extra.SESSION"))

        val native = adView(WebViewScene("<p/>", clickBrowser = BidExtClickBrowser.NATIVE))
        // isClicked is set directly instead of dispatching touches.
        native.page.isClicked = true
        native.client.shouldOverrideUrlLoading(native.page, "https://native.test/")
        val browser = shadowOf(activity).nextStartedActivity
        assertEquals("https://native.test/", browser.dataString)
        // With NATIVE, a plain VIEW intent without the Custom Tabs session is started.
        assertFalse(browser.hasExtra("android.support.customtabs.extra.SESSION"))
    }

    /** Records what the bridge evaluates in the page. */
    private class Page(activity: Activity) : WebView(activity) {
        val scripts = mutableListOf<String>()
        override fun evaluateJavascript(script: String, resultCallback: ValueCallback<String>?) {
            // Only the text between the first "{ " and the next " }" is kept, so entries are the
            // mraid calls without the wrapper the bridge adds.
            scripts += script.substringAfter("{ ").substringBefore(" }")
        }
    }

    /**
     * Reads the observer's private listener list by reflection. Answers 0 when the list has not
     * been created.
     */
    private fun scrollListeners(view: View): Int =
        ReflectionHelpers.getField<Any?>(view.viewTreeObserver, "mOnScrollChangedListeners")
            ?.let { ReflectionHelpers.callInstanceMethod<Int>(it, "size") } ?: 0

    @Test
    fun mraidBridgeAnswersInDpAndReportsViewabilityAndActions() {
        val page = Page(activity)
        val bridge = BannerMraidJsInterface(page)
        // Not laid out yet: the screen stands in for the maximum size; xhdpi halves pixels.
        assertEquals("""{"width":400,"height":700}""", bridge.getScreenSize())
        assertEquals(bridge.getScreenSize(), bridge.getMaxSize())

        val root = FrameLayout(activity)
        activity.setContentView(root)
        // The count before the page joins the window, used to check that it unregisters on
        // removal.
        val windowScrollListeners = scrollListeners(root)
        // 640×100 px at xhdpi is the 320×50 dp the bridge reports.
        root.addView(page, FrameLayout.LayoutParams(640, 100))
        looper.idle()
        assertEquals("""{"width":320,"height":50}""", bridge.getMaxSize())
        val position = bridge.getCurrentPosition()
        // Only the size part of the position is checked. The offsets are not.
        assertTrue(position, position.endsWith(""","width":320,"height":50}"""))
        assertEquals(position, bridge.getDefaultPosition())

        val actions = mutableListOf<String?>()
        bridge.onClose = { actions += "close" }
        bridge.onOpen = { actions += it }
        // close and open are passed to onClose and onOpen. Each call also sends one
        // mraid.nativeCallComplete.
        bridge.close()
        bridge.open("https://open.test/")
        page.requestLayout()
        looper.idle()
        // Laid out half below its parent's bottom (1400 px): clipped, so not viewable; then back in view.
        page.layout(0, 1350, 640, 1450)
        page.layout(0, 0, 640, 100)
        looper.idle()
        root.removeView(page)
        looper.idle()
        // Detached, the page no longer listens to the window's scroll.
        assertEquals(windowScrollListeners, scrollListeners(root))
        assertEquals(listOf("close", "https://open.test/"), actions)
        // Only changes are sent: the same size laid out again sends nothing.
        assertEquals(
            listOf("mraid.onSizeChange(640, 100);", "mraid.onViewableChange(true);", "mraid.nativeCallComplete();",
                "mraid.nativeCallComplete();", "mraid.onViewableChange(false);", "mraid.onViewableChange(true);",
                "mraid.onViewableChange(false);", "mraid.onStateChange('hidden');"),
            page.scripts,
        )
    }
}
