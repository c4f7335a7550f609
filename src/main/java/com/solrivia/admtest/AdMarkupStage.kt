package com.solrivia.admtest

import com.solrivia.mobile.ads.mraid.MraidEnv
import com.solrivia.mobile.ads.scene.ButtonProps
import com.solrivia.mobile.ads.scene.WebViewScene

private const val DEFAULT_CLOSE_DELAY_MS = 5_000L
private const val MAX_CLOSE_DELAY_MS = 60_000L

/**
 * Removes the `muted` attribute from every `<video …>` tag in [html], so the video plays with sound.
 * Pure string rewrite, safe to apply to every scene.
 */
fun enableVideoSound(html: String): String = rxVideoMuted.replace(html) { it.groupValues[1] }
/**
 * `<video src=a muted>` becomes `<video src=a>`. The lookahead needs whitespace, '/' or '>' after
 * muted, so `muted="x"` and `mutedX` stay unchanged.
 */
private val rxVideoMuted = Regex("""(<video\b[^>]*?)\s+muted(?=[\s/>])""")

/**
 * Converts the tester's [AdRenderRequest] into SDK [WebViewScene]s, one per stage:
 *
 * - **closeTimeout** → a Close button with that visible delay (default 5 s when unset or not positive,
 *   capped at 60 s).
 * - Every stage except the last gets `disableDefaultBehavior = true` on its Close button.
 *
 * The creative HTML is passed through verbatim.
 */
fun AdRenderRequest.toScenes(): List<WebViewScene> = stages.mapIndexed { i, stage ->
    val isLast = i == stages.lastIndex
    // Null and non-positive values fall back to 5000 ms, and larger values are capped. For
    // example, 90000 gives 60000, 0 gives 5000, and 1200 stays 1200.
    val delay = (stage.closeTimeout ?: 0L).let { if (it > 0) minOf(it, MAX_CLOSE_DELAY_MS) else DEFAULT_CLOSE_DELAY_MS }
    WebViewScene(
        html = stage.html,
        baseUrl = "http://localhost",
        env = MraidEnv(appName = app),
        buttons = listOf(buildCloseButton(delay, disableDefaultBehavior = !isLast)),
    )
}

/** Builds a Close button (action `CLOSE`) via the SDK's JSON decode. */
private fun buildCloseButton(visibleDelayMs: Long, disableDefaultBehavior: Boolean): ButtonProps =
    admJson.decodeFromString(
        ButtonProps.serializer(),
        """{"action":"CLOSE","visibleDelayMs":$visibleDelayMs${if (disableDefaultBehavior) ",\"disableDefaultBehavior\":true" else ""}}""",
    )
