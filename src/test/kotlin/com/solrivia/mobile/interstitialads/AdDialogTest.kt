/*
 * Drives AndroidAdDialog through load, show, scene switching and dismissal, with the Android side
 * run by hand. The channel records each WebView that load() builds, play() settles each page's
 * renderer, show() starts InterstitialAdActivity and launch() builds that activity.
 * DefaultAdDialog is checked as the script-facing bridge over the same dialog. Every callback from
 * events and showEvents appends to log, so each test checks the whole ordered history at once. A
 * load must be settled, one renderer outcome per page, before show() has anything to display.
 */
package com.solrivia.mobile.interstitialads

import android.app.Application
import android.graphics.drawable.ColorDrawable
import android.os.Looper
import android.view.ViewGroup
import android.webkit.WebView
import androidx.test.core.app.ApplicationProvider
import com.solrivia.mobile.ads.AdWebView
import com.solrivia.mobile.ads.WebViewChannel
import com.solrivia.mobile.ads.scene.ButtonProps
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.js.modules.DefaultAdDialog
import kotlinx.coroutines.ExperimentalCoroutinesApi
import kotlinx.coroutines.MainScope
import kotlinx.coroutines.async
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController

@RunWith(RobolectricTestRunner::class)
@OptIn(ExperimentalCoroutinesApi::class)
class AdDialogTest {
    private val app: Application = ApplicationProvider.getApplicationContext()
    private val looper = shadowOf(Looper.getMainLooper())
    private val log = mutableListOf<String>()
    private val pages = mutableListOf<WebView>()
    /**
     * Keeps every attached WebView in creation order, so pages[i] is scene i's page even after an
     * earlier scene was lost; detach removes nothing.
     */
    private val channel = object : WebViewChannel {
        override fun attach(webView: WebView) { pages += webView }
        override fun detach(webView: WebView) = Unit
    }
    private val dialog = AndroidAdDialog(app, channel)
    /**
     * Click entries carry the scene index then the button index, as in "click 1 0"; error entries
     * carry the scene index and the message.
     */
    private val events = AdDialog.Events({ s, b -> log += "click $s $b" }, { s, u -> log += "link $s $u" }, { s, e -> log += "error $s $e" })
    private val showEvents = AdDialog.ShowEvents({ log += "closed" }, { log += "visible" }, { log += "show error $it" })
    /**
     * The error text expected when a renderer is lost with no detail, which is how play() reports
     * a loss.
     */
    private val gone = "WebView render process gone (didCrash=null)"

    /**
     * One CLOSE button with disableDefaultBehavior = !closes: scene(false)'s button only reports
     * its click, while scene(true)'s button also finishes the activity.
     */
    private fun scene(closes: Boolean) = WebViewScene("<p/>", buttons = listOf(ButtonProps(ButtonProps.Action.CLOSE, disableDefaultBehavior = !closes)))

    /** Plays the renderer for each page as it is created: true finishes it, false loses it. */
    private fun play(vararg ok: Boolean) = ok.forEach {
        // Idling first lets the dialog create the next page, and idling after lets it react, so
        // each value settles one page, in order.
        looper.idle()
        val client = shadowOf(pages.last()).webViewClient
        if (it) client.onPageFinished(pages.last(), "http://localhost") else client.onRenderProcessGone(pages.last(), null)
        looper.idle()
    }

    private fun load(scenes: List<WebViewScene>?, vararg ok: Boolean): AdDialog.LoadResult {
        // dialog.load suspends until the renderers answer, so it runs as a main-looper coroutine
        // while play() supplies outcomes; getCompleted() throws if the final idle did not let it
        // return.
        val result = MainScope().async { dialog.load(AdDialog.LoadProps(scenes), events) }
        play(*ok)
        looper.idle()
        return result.getCompleted()
    }

    private fun launch(): ActivityController<InterstitialAdActivity> =
        Robolectric.buildActivity(InterstitialAdActivity::class.java, shadowOf(app).nextStartedActivity).setup()

    private val ActivityController<InterstitialAdActivity>.container
        get() = get().findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewGroup
    /**
     * The current scene: child 0 is its WebView, child 1 its close button.
     */
    private val ActivityController<InterstitialAdActivity>.shown get() = container.getChildAt(0) as ViewGroup

    @Test
    fun firstSceneDecidesTheLoadAndShowNeedsALoadedAd() {
        dialog.show(AdDialog.ShowProps(), showEvents)
        // The first scene's loss fails the whole load and is also reported as error 0.
        assertEquals(AdDialog.LoadFailure(gone), load(listOf(scene(true), scene(true)), false, true))
        dialog.show(AdDialog.ShowProps(), showEvents)
        // A loss in a later scene is only reported, as error 1; the load still succeeds.
        assertEquals(AdDialog.LoadSuccess, load(listOf(scene(true), scene(true)), true, false))
        // This failed load drops the ad loaded just before, so the next show has nothing.
        assertEquals(AdDialog.LoadFailure("scenes is empty"), load(null))
        dialog.show(AdDialog.ShowProps(), showEvents)
        assertEquals(listOf("show error nothing loaded", "error 0 $gone", "show error nothing loaded", "error 1 $gone", "show error nothing loaded"), log)
        assertNull(shadowOf(app).nextStartedActivity)
    }

    @Test
    fun activityShowsFirstSceneSwitchesIgnoresBackAndClosesOnTheSceneClose() {
        assertEquals(AdDialog.LoadSuccess, load(listOf(scene(false), scene(true)), true, true))
        // preventSystemClose makes the back press below do nothing, and "#112233" is read as
        // opaque, giving 0xFF112233.
        dialog.show(AdDialog.ShowProps(preventSystemClose = true, backgroundColor = "#112233"), showEvents)
        val activity = launch()
        assertEquals(0xFF112233.toInt(), (activity.container.background as ColorDrawable).color)
        assertEquals(pages[0], activity.shown.getChildAt(0))
        activity.get().onBackPressedDispatcher.onBackPressed()
        // Stage 0's close only reports its click; the caller switches.
        activity.shown.getChildAt(1).performClick()
        dialog.switchScene(1)
        assertEquals(pages[1], activity.shown.getChildAt(0))
        assertFalse(activity.get().isFinishing)
        activity.shown.getChildAt(1).performClick()
        // Scene 1 was built with scene(true), so its button finishes the activity.
        assertTrue(activity.get().isFinishing)
        activity.destroy()
        assertEquals(0, activity.container.childCount)

        // Shown again, then dismissed: the views are released, so nothing is left to show.
        dialog.show(AdDialog.ShowProps(), showEvents)
        val again = launch()
        dialog.dismiss()
        assertTrue(again.get().isFinishing)
        again.destroy()
        dialog.show(AdDialog.ShowProps(), showEvents)
        // "visible" comes with each launch and "closed" with each destroy. Showing again worked
        // after the close button but not after dismiss().
        assertEquals(listOf("visible", "click 0 0", "click 1 0", "closed", "visible", "closed", "show error nothing loaded"), log)
    }

    @Test
    fun aSceneAfterAFailedOneIsReachedByItsIndex() {
        // The middle renderer is lost, yet the load succeeds and page indices still match scene
        // indices.
        assertEquals(AdDialog.LoadSuccess, load(listOf(scene(true), scene(true), scene(true)), true, false, true))
        dialog.show(AdDialog.ShowProps(), showEvents)
        val activity = launch()
        dialog.switchScene(2)
        assertEquals(pages[2], activity.shown.getChildAt(0))
        activity.destroy()
    }

    @Test
    fun bridgeAnswersEachCallAndFiresDialogEventsInTheScript() {
        val module = DefaultAdDialog(dialog)
        val answers = mutableListOf<String>()
        val scripts = mutableListOf<String>()
        fun props(json: String?) = json?.let { Json.parseToJsonElement(it) }
        // Null props and a non-list scenes field give the same load error, a non-numeric scene
        // gives the switchScene error, and show before any load answers `nothing loaded` once the
        // looper runs.
        module.load(null, { answers += it }, { scripts += it })
        module.load(props("""{"scenes":3}"""), { answers += it }, { scripts += it })
        module.switchScene(props("""{"scene":"one"}"""), { answers += it })
        module.show(null, { answers += it }, { scripts += it })
        looper.idle()
        module.load(props("""{"scenes":[{"type":"webView","html":"<p/>","buttons":[{"action":"CLOSE","disableDefaultBehavior":true}]},
            {"type":"webView","html":"<i/>"}]}"""), { answers += it }, { scripts += it })
        // Scene 0 finishes and scene 1 is lost, so load answers {} and the loss reaches the script
        // as fireWebViewError(1, ...).
        play(true, false)
        module.show(props("""{"preventSystemClose":true}"""), { answers += it }, { scripts += it })
        looper.idle()
        val activity = launch()
        looper.idle()
        // Scene 0's button has disableDefaultBehavior, so the click is only fired as fireClick(0,
        // 0).
        activity.shown.getChildAt(1).performClick()
        (pages[0] as AdWebView).isClicked = true
        // With the page marked clicked, this navigation is fired as fireWebViewClick with the
        // scene index and URL.
        shadowOf(pages[0]).webViewClient.shouldOverrideUrlLoading(pages[0], "https://land.test/")
        module.switchScene(props("""{"scene":0}"""), { answers += it })
        module.dismiss { answers += it }
        looper.idle()
        activity.destroy()
        looper.idle()
        // Four errors, then {} for the load, show, switchScene and dismiss that succeed.
        assertEquals(
            listOf("{ error: 'AdDialog.load: props is empty or invalid' }", "{ error: 'AdDialog.load: props is empty or invalid' }",
                "{ error: 'AdDialog.switchScene: props is empty or invalid' }", "{ error: `nothing loaded` }", "{}", "{}", "{}", "{}"),
            answers,
        )
        assertEquals(
            listOf("adDialog.fireWebViewError(1, `$gone`)", "adDialog.fireClick(0, 0)",
                "adDialog.fireWebViewClick(0, `https://land.test/`)", "adDialog.fireDialogClose()"),
            scripts,
        )
    }
}
