package com.solrivia.admtest

import android.app.Activity
import android.content.Intent
import android.net.Uri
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
import androidx.compose.ui.test.performTextReplacement
import com.solrivia.stubs.admbackend.AdmBackend
import java.io.ByteArrayInputStream
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The screen's jobs through MainActivity, rendering through the ADM backend stand-in. */
@RunWith(RobolectricTestRunner::class)
class AppJobsTest {
    private val backend = AdmBackend().also { admEndpoint = it.endpoint }

    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @After
    fun stopBackend() = backend.close()

    private val editor get() = rule.onNode(hasSetTextAction())
    private fun toggle(index: Int) = rule.onAllNodes(isToggleable())[index]
    private fun text(text: String) = rule.onNodeWithText(text, substring = true)

    private fun waitFor(text: String) = rule.waitUntil(10_000) {
        rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty()
    }

    private fun render(markup: String) {
        editor.performTextReplacement(markup)
        rule.onNodeWithText("Render").performClick()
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
        render("<p>banner</p>")
        waitFor("bid response received")
        text("Banner request (debug=false)").assertExists()
        assertEquals("<p>banner</p>", backend.received.single().adm)

        rule.onNodeWithText("MREC").performClick()
        editor.assert(hasText(""))
        text("No output yet").assertExists()

        rule.onNodeWithText("Banner").performClick()
        editor.assert(hasText("<p>banner</p>"))
        text("bid response received").assertExists()
    }

    @Test
    fun controlBytesTurnAutoFixOnAndRenderRepairsTheMarkup() {
        toggle(0).performClick().assertIsOff()
        editor.performTextReplacement("<p>a\bb</p>")
        toggle(0).assertIsOn()
        text("auto-fix turned on").assertExists()

        rule.onNodeWithText("Render").performClick()
        waitFor("bid response received")
        text("auto-fixed: re-escaped 1 control byte(s)").assertExists()
        editor.assert(hasText("<p>a\\bb</p>"))
        assertEquals("<p>a\\bb</p>", backend.received.single().adm)

        rule.onAllNodes(hasText("Clear"))[0].performClick()
        editor.assert(hasText(""))
    }

    @Test
    fun aPickedFileBecomesTheMarkupAndLargeMarkupIsSummarised() {
        val uri = Uri.parse("content://files/creative.html")
        shadowOf(rule.activity.contentResolver).registerInputStream(uri, ByteArrayInputStream(ByteArray(60_000) { 'x'.code.toByte() }))
        rule.onNodeWithText("Load file").performClick()
        val shadow = shadowOf(rule.activity)
        val request = shadow.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        shadow.receiveResult(request, Activity.RESULT_OK, Intent().setData(uri))
        waitFor("Loaded 60,000 chars")

        rule.onAllNodes(hasText("Clear"))[0].performClick()
        editor.assert(hasText(""))
    }

    @Test
    fun emptyMarkupGetsNoBidAndTheLogClears() {
        rule.onNodeWithText("Render").performClick()
        waitFor("bid response has no bid")
        rule.onNodeWithText("Render").assertIsEnabled()

        rule.onNodeWithText("Clear").performClick()
        text("No output yet").assertExists()
    }

    @Test
    fun debugModeGoesIntoTheRequest() {
        toggle(1).performClick().assertIsOn()
        render("<p>d</p>")
        waitFor("Banner request (debug=true)")
        waitFor("bid response received")
        assertEquals(true, backend.received.single().debugMode)
        assertEquals("com.nordale.demo-app", backend.received.single().app)
    }
}
