/*
 * Checks the pure rules with plain JUnit asserts: control-byte linting and repair, stage timeouts
 * and close buttons, unmuting of videos, bid response parsing and its fallbacks, and log line
 * classification.
 */
package com.solrivia.admtest

import com.solrivia.mobile.ads.mraid.MraidEnv
import com.solrivia.mobile.ads.scene.ButtonProps
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The rules the app's jobs rest on: lint and repair, stages and scenes, the log's classes. */
class AdmRulesTest {
    @Test
    fun lintRepairAndSummary() {
        // The input has one LF and two backspace bytes, so the counts are keyed by byte value and
        // total 3, and backspace, which is not legal whitespace, raises the double-decode flag.
        val lint = lintAdm("a\n\b\b")
        assertEquals(mapOf(0x0A to 1, 0x08 to 2), lint.controlByteCounts)
        assertTrue(lint.suspiciousDoubleDecode)
        assertEquals(3, lint.totalControlBytes)
        // The summary is ordered by byte value, not by count: in the second case 0x01, seen once,
        // comes before the twice-seen LF, and a byte without an escape name prints as hex.
        assertEquals("\\b×2, \\n×1", lint.summary())
        assertEquals("0x01×1, \\n×2", lintAdm("\n\u0001\n").summary())
        // Tab, LF and CR alone are legal whitespace.
        assertFalse(lintAdm("x\ty\r\n").suspiciousDoubleDecode)
        // Empty input is clean and summarises to an empty string.
        assertFalse(lintAdm("").suspiciousDoubleDecode)
        assertEquals("", lintAdm("").summary())
        // Repair writes tab, backspace, form feed, LF and CR as two-character escapes and drops
        // the 0x01 byte, which has no such escape.
        assertEquals("x\\ty\\b\\f\\n\\rz", repairDoubleDecodedAdm("x\ty\u0001\b\u000c\n\rz"))
    }

    @Test
    fun toScenesGivesEachStageACloseButtonThatOnlyClosesTheAdOnTheLastStage() {
        // A null, zero or negative timeout gets the 5000 ms default, 1200 stays as it is, and
        // 90000 is capped at 60000. Each stage gets one close button, and only on the fifth, last
        // stage is its third argument false.
        val timeouts = listOf(null, 0L, -5L, 1200L, 90_000L)
        val scenes = AdRenderRequest(AdMarkupType.INTERSTITIAL, timeouts.map { StageLite(it, "<p>$it</p>") }, "demo").toScenes()
        assertEquals(timeouts.map { "<p>$it</p>" }, scenes.map { it.html })
        assertEquals(
            listOf(5000L, 5000L, 5000L, 1200L, 60_000L).mapIndexed { i, delay -> ButtonProps(ButtonProps.Action.CLOSE, delay, i < 4) },
            scenes.map { it.buttons.single() },
        )
        assertEquals(MraidEnv("demo"), scenes[0].env)
        assertEquals("http://localhost", scenes[0].baseUrl)
    }

    @Test
    fun enableVideoSoundDropsOnlyTheMutedAttributeOfVideos() {
        // Only a bare muted attribute inside a video tag is removed; a muted with a value, a
        // longer name starting with muted, and audio tags stay unchanged.
        assertEquals("<video src=a>", enableVideoSound("<video src=a muted>"))
        assertEquals("<video autoplay/>", enableVideoSound("<video autoplay muted/>"))
        assertEquals("<video muted=\"x\"><video mutedX>", enableVideoSound("<video muted=\"x\"><video mutedX>"))
        assertEquals("<audio muted>", enableVideoSound("<audio muted>"))
    }

    @Test
    fun resolveStagesAndParseBidResponse() {
        // A stage_list in the rendering data wins over adm and marks the result multi-stage; a
        // stage without close_timeout keeps null.
        val multi = """{"stage_list":[{"html":"<p>1</p>","close_timeout":1200},{"html":"<p>2</p>"}]}"""
        val resolved = BidLite(adm = "x", ext = BidExtLite(SdkRenderedAdLite(multi))).resolveStages()
        assertTrue(resolved.multiStage)
        assertEquals(listOf(StageLite(1200, "<p>1</p>"), StageLite(null, "<p>2</p>")), resolved.stages)
        // Malformed or empty rendering data falls back to adm; a missing adm is one empty stage.
        val single = BidLite(adm = "<b>a</b>", ext = BidExtLite(SdkRenderedAdLite("{bad"))).resolveStages()
        assertEquals(ResolvedStages(listOf(StageLite(html = "<b>a</b>")), false), single)
        assertEquals(listOf(StageLite()), BidLite(ext = BidExtLite(SdkRenderedAdLite("""{"stage_list":[]}"""))).resolveStages().stages)

        // No seatbid entries and an empty bid list fail with the same message, while a blank adm
        // fails as unrenderable.
        assertEquals(AdmResult.Failure("bid response has no bid"), parseBidResponse("""{"id":"1","seatbid":[]}"""))
        assertEquals(AdmResult.Failure("bid response has no bid"), parseBidResponse("""{"seatbid":[{"bid":[]}]}"""))
        assertEquals(
            AdmResult.Failure("bid response has no renderable content"),
            parseBidResponse("""{"seatbid":[{"bid":[{"id":"1","adm":"  "}]}]}"""),
        )
        // Only the prefix of the failure text is fixed; the rest is not checked.
        assertTrue((parseBidResponse("not json") as AdmResult.Failure).error.startsWith("bad bid response: "))
        val ok = """{"seatbid":[{"bid":[{"id":"1","adm":"<p>x</p>","price":1.5,"other":1}]}],"more":true}"""
        // Unknown keys at any level are ignored, and a success keeps the raw response text next to
        // the parsed bid.
        assertEquals(AdmResult.Success(BidLite(id = "1", adm = "<p>x</p>", price = 1.5), ok), parseBidResponse(ok))
    }

    @Test
    fun logLinesAreClassifiedByPrefixThenByWording() {
        // A leading symbol picks the severity and is stripped from the returned text.
        assertEquals(LogSeverity.SUCCESS to "bid response received", classifyLog("\u2713 bid response received"))
        assertEquals(LogSeverity.ERROR to "bid response has no bid", classifyLog("\u2717 bid response has no bid"))
        assertEquals(LogSeverity.WARN to "raw control bytes", classifyLog("\u26a0 raw control bytes"))
        assertEquals(LogSeverity.STEP to "Banner request (debug=false)", classifyLog("\u2192 Banner request (debug=false)"))
        // A symbol prefix wins over the wording.
        assertEquals(LogSeverity.SUCCESS to "x load failed", classifyLog("\u2713 x load failed"))
        // Without a symbol prefix the text is returned whole and the wording decides: loaded and
        // displayed give success, load failed and error give error, auto-fixed gives warn, and
        // anything else, such as a click, gives info.
        assertEquals(LogSeverity.SUCCESS to "\u00b7 banner loaded", classifyLog("\u00b7 banner loaded"))
        assertEquals(LogSeverity.SUCCESS to "\u00b7 Interstitial displayed", classifyLog("\u00b7 Interstitial displayed"))
        assertEquals(LogSeverity.ERROR to "\u00b7 banner load failed: e", classifyLog("\u00b7 banner load failed: e"))
        assertEquals(LogSeverity.ERROR to "show error: e", classifyLog("show error: e"))
        assertEquals(LogSeverity.WARN to "auto-fixed: re-escaped 1 control byte(s)", classifyLog("auto-fixed: re-escaped 1 control byte(s)"))
        assertEquals(LogSeverity.INFO to "\u00b7 banner click: u", classifyLog("\u00b7 banner click: u"))
    }
}
