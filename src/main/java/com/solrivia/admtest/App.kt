/*
 * Builds a one-screen tester that fetches and renders ad markup for each AdMarkupType, and shows a
 * log for each format. App keeps the selected format, markup, render request and log for each
 * format in snapshot maps, and passes them to the section composables below. Render calls show(),
 * which launches runRender. runRender lints and may repair the markup on Dispatchers.Default, then
 * fetches through AdmTestService, then passes each stage's HTML through enableVideoSound and
 * stores the result for that format. Log lines are added newest-first through the map log
 * extension, and classifyLog maps each line's leading symbol or wording to a LogSeverity colour in
 * LogSection.
 */
package com.solrivia.admtest

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Light scheme for the whole screen. Secondary text in this file reads colorScheme.outline, so
 * outline and onSurfaceVariant both use the muted ink.
 */
private val AdmTestColors = lightColorScheme(
    primary = solriviaPrimary,
    background = solriviaBackground,
    onBackground = solriviaInk,
    surface = Color.White,
    onSurface = solriviaInk,
    onSurfaceVariant = solriviaMuted,
    outline = solriviaMuted,
)

/**
 * Sent as the app value of every request that show() builds.
 */
private const val DEFAULT_APP = "com.nordale.demo-app"
/**
 * Caps both the stored lines in each format's log (see the log extension) and the rows that
 * LogSection draws.
 */
private const val MAX_LOG_LINES = 200
/**
 * Markup longer than this many characters is summarized in MarkupCard instead of being put in the
 * editable TextField.
 */
private const val LARGE_ADM_CHARS = 50_000

/**
 * adm is either the caller's string instance, unchanged, or a repaired copy. runRender tells them
 * apart by reference.
 */
private data class LintFix(val adm: String, val messages: List<String>)

/**
 * Returns the input instance whenever nothing was repaired. That covers clean markup and
 * suspicious markup with autoFix off, and runRender's !== check depends on it. The first message
 * starts with the warning sign so classifyLog marks it WARN. The "auto-fixed" line is WARN through
 * its own prefix rule, and "auto-fix off" falls through to INFO.
 */
private fun lintAndFix(adm: String, autoFix: Boolean): LintFix {
    val result = lintAdm(adm)
    if (!result.suspiciousDoubleDecode) return LintFix(adm, emptyList())
    val messages = mutableListOf(
        "\u26a0 raw control bytes (${result.summary()}) \u2014 looks double-JSON-decoded",
    )
    if (!autoFix) {
        messages += "auto-fix off \u2014 JS/endcard may fail to parse"
        return LintFix(adm, messages)
    }
    messages += "auto-fixed: re-escaped ${result.totalControlBytes} control byte(s)"
    return LintFix(repairDoubleDecodedAdm(adm), messages)
}

/**
 * Fetches the bid for one request and turns it into a render request, or returns null on failure.
 * Every outcome is logged: the request line starts with an arrow (STEP), success with a check
 * (SUCCESS) and failure with a cross (ERROR).
 */
private suspend fun AdmTestService.loadRender(
    request: AdmRequest,
    log: (String) -> Unit,
): AdRenderRequest? {
    log("\u2192 ${request.type.title} request (debug=${request.debugMode})")
    return when (val result = fetchAdm(request)) {
        is AdmResult.Success -> {
            // Success is logged with the stage count only when the resolved bid is multi-stage.
            // Either way, the resolved stages become the render request's stages.
            val resolved = result.bid.resolveStages()
            log(
                if (resolved.multiStage) "\u2713 multi-stage ad (${resolved.stages.size} stages)"
                else "\u2713 bid response received",
            )
            AdRenderRequest(
                request.type,
                resolved.stages,
                request.app,
            )
        }
        is AdmResult.Failure -> {
            // Returning null makes show()'s onResult store null for the format, which clears any
            // stage shown before.
            log("\u2717 ${result.error}")
            null
        }
    }
}

/**
 * Runs one render in a fixed order: lint and repair, log the lint messages, write repaired markup
 * back to the editor, fetch, then report. onResult receives null on failure and is not reached if
 * the coroutine is cancelled at one of the suspension points.
 */
private suspend fun runRender(
    service: AdmTestService,
    request: AdmRequest,
    autoFix: Boolean,
    log: (String) -> Unit,
    onAdmRepaired: (String) -> Unit,
    onResult: (AdRenderRequest?) -> Unit,
) {
    // The lint scan runs on the Default dispatcher, off the main thread. Execution comes back to
    // the caller's context before the log and the callbacks run.
    val fix = withContext(Dispatchers.Default) { lintAndFix(request.adm, autoFix) }
    fix.messages.forEach(log)
    // lintAndFix hands back the same instance when nothing was repaired.
    if (fix.adm !== request.adm) onAdmRepaired(fix.adm)

    // The fetch uses the possibly repaired markup, not the original request.adm.
    val resolved = service.loadRender(request.copy(adm = fix.adm), log)
    // Each stage's html is replaced by the output of enableVideoSound, and other fields are kept
    // by copy. A null result passes through as null.
    onResult(resolved?.copy(stages = resolved.stages.map { it.copy(html = enableVideoSound(it.html)) }))
}

// region shell

@Composable
fun App() {
    // BoxWithConstraints gives AppBoxContent a constraints-aware scope, passed in through the
    // trailing (this) call.
    MaterialTheme(colorScheme = AdmTestColors) {
        BoxWithConstraints(
            modifier = Modifier.fillMaxSize().background(solriviaBackground),
        ) {
            // Form and result state use remember, not rememberSaveable, so it survives
            // recomposition but is lost when the activity is recreated. Markup, render and log are
            // kept per format.
            val selectedType = remember { mutableStateOf(AdMarkupType.BANNER) }
            // Entries are created lazily, and a format with no entry is read as empty markup in
            // show().
            val admByType = remember { mutableStateMapOf<AdMarkupType, String>() }
            val autoFix = remember { mutableStateOf(true) }
            val debugMode = remember { mutableStateOf(false) }

            // Render request currently shown by AdMarkupStage, per format.
            val renderByType = remember { mutableStateMapOf<AdMarkupType, AdRenderRequest?>() }
            // Each format's log list is created by the log extension on first write.
            val logsByType = remember { mutableStateMapOf<AdMarkupType, SnapshotStateList<String>>() }
            // True from the moment Render is pressed until the fetch concludes.
            val isLoading = remember { mutableStateOf(false) }
            // Render coroutines are launched in this composition-bound scope, so leaving the
            // composition cancels them.
            val scope = rememberCoroutineScope()
            val service = remember { AdmTestService() }
            // The render running per format. A new render of that format, or Hide, cancels it, so
            // its late result neither brings back a hidden stage nor overwrites a newer render.
            val renderJobs = remember { mutableMapOf<AdMarkupType, Job>() }

            // Builds the request from the current form state and replaces any render of the same
            // format that is still running. Renders of other formats keep running, but isLoading
            // is a single flag shared by all formats.
            fun show() {
                // The format is read once, so a render's log lines and result stay with it.
                val type = selectedType.value
                // isLoading is raised before the coroutine starts so Render is disabled at
                // once. onResult clears it, and so does the stage once its ad is ready.
                isLoading.value = true
                // Cancelling before storing the new Job means at most one render per format can
                // still deliver a result.
                renderJobs[type]?.cancel()
                renderJobs[type] = scope.launch {
                    runRender(
                        service = service,
                        request = AdmRequest(
                            type = type,
                            adm = admByType[type].orEmpty().trim(),
                            app = DEFAULT_APP,
                            debugMode = debugMode.value,
                        ),
                        autoFix = autoFix.value,
                        log = { line -> logsByType.log(type, line) },
                        onAdmRepaired = { repaired -> admByType[type] = repaired },
                        onResult = { request ->
                            renderByType[type] = request
                            isLoading.value = false
                        },
                    )
                }
            }

            // hide() clears what is shown for the selected format and stops its render, with the
            // loading flag that render raised. It does not touch the log or the markup.
            fun hide() {
                // The format is read at call time, so Hide acts on whichever format is selected
                // now.
                val type = selectedType.value
                renderByType[type] = null
                // The job is removed either way. Cancel and isLoading reset happen only while it
                // is still active, because a finished job has already cleared isLoading through
                // onResult.
                renderJobs.remove(type)?.takeIf { it.isActive }?.let { it.cancel(); isLoading.value = false }
            }

            // The format is read when the picker reports back, not when it opened, so a picked
            // file goes to the format selected at that moment. Failures are logged with a cross,
            // so they show as ERROR.
            val pickAdmFile = rememberAdmFilePicker { result ->
                when (result) {
                    is FilePickResult.Picked -> admByType[selectedType.value] = result.text
                    is FilePickResult.Failed -> logsByType.log(selectedType.value, "\u2717 ${result.error}")
                }
            }

            // Hands every state holder and callback to AppBoxContent. The returned content is then
            // invoked with this BoxWithConstraints scope.
            AppBoxContent(
                admByType = admByType,
                pickAdmFile = pickAdmFile,
                renderByType = renderByType,
                onShow = { show() },
                onHide = { hide() },
                logsByType = logsByType,
                selectedType = selectedType,
                autoFix = autoFix,
                debugMode = debugMode,
                isLoading = isLoading,
                log = { event -> logsByType.log(selectedType.value, "\u00b7 $event") },
            )(this)
        }
    }
}

/** Adds [line] on top of [type]'s log, which keeps the newest MAX_LOG_LINES lines. */
private fun SnapshotStateMap<AdMarkupType, SnapshotStateList<String>>.log(type: AdMarkupType, line: String) {
    // Inserting at index 0 keeps the newest line first. Once the list passes the cap, the tail is
    // dropped: with 200 lines, adding one gives 201, and removeRange(200, 201) drops the oldest.
    val lines = getOrPut(type) { mutableStateListOf() }
    lines.add(0, line)
    if (lines.size > MAX_LOG_LINES) lines.removeRange(MAX_LOG_LINES, lines.size)
}

/**
 * Turns "Adm is JSON-decoded" on when the new [text] looks double-JSON-decoded while it is off,
 * and says so in [markupType]'s log.
 */
internal fun MutableState<Boolean>.maybeAutoEnableJsonDecode(
    logsByType: SnapshotStateMap<AdMarkupType, SnapshotStateList<String>>,
    markupType: AdMarkupType,
    text: String,
) {
    // Returns before linting when the flag is already on, so no scan runs and nothing is logged
    // while auto-fix is enabled.
    if (value) return
    val result = lintAdm(text)
    if (!result.suspiciousDoubleDecode) return
    value = true
    // Starts with the warning sign so classifyLog shows it as WARN in the given format's log.
    logsByType.log(markupType, "\u26a0 raw control bytes (${result.summary()}) \u2014 auto-fix turned on")
}

//  SECTIONS

@Composable
internal fun Header() {
    // Logo and muted title, side by side with 10.dp spacing.
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(10.dp),
    ) {
        SolriviaLogo()
        Text(
            "Nordale renderer",
            style = MaterialTheme.typography.titleMedium,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}

/**
 * Editor card for the selected format. The Clear link shows only when there is text and calls
 * onValueChange with "". Load file always shows and only calls onPickFile.
 */
@Composable
internal fun MarkupCard(
    selectedType: AdMarkupType,
    value: String,
    onValueChange: (String) -> Unit,
    onPickFile: () -> Unit,
    admMaxHeight: Dp,
) {
    SectionCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            FieldLabel("Ad markup \u2014 ${selectedType.title}")
            Row(
                verticalAlignment = Alignment.Top,
                horizontalArrangement = Arrangement.spacedBy(16.dp),
            ) {
                if (value.isNotEmpty()) {
                    Text(
                        "Clear",
                        modifier = Modifier.clickable { onValueChange("") },
                        style = MaterialTheme.typography.labelLarge,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
                Text(
                    "Load file",
                    modifier = Modifier.clickable(onClick = onPickFile),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        // Markup above LARGE_ADM_CHARS is summarized instead of shown in the editor.
        if (value.length > LARGE_ADM_CHARS) {
            // The text is still held by the caller and is used by Render. Only the editor is
            // replaced, so Clear is the way to reset it from this card.
            LoadedMarkupSummary(value.length)
        } else {
            FlatField(
                value = value,
                onValueChange = onValueChange,
                textStyle = TextStyle(fontFamily = FontFamily.Monospace, fontSize = 11.sp),
                // Grows from 120.dp up to admMaxHeight, then scrolls internally.
                modifier = Modifier.heightIn(min = 120.dp, max = admMaxHeight),
            )
        }
    }
}

/**
 * Read-only notice shown in place of the editor for oversized markup.
 */
@Composable
private fun LoadedMarkupSummary(chars: Int) {
    Box(
        modifier = Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(solriviaFieldBg)
            .padding(16.dp),
    ) {
        // Worked example: 50001 becomes "10005" reversed, which chunks into "100" and "05", joins
        // to "100,05" and reverses to "50,001".
        Text(
            // Thousands-grouped via plain string ops: reversed().chunked(3) inserts a comma
            // every three digits from the right; the outer reversed() restores order.
            "Loaded " + chars.toString().reversed().chunked(3).joinToString(",").reversed() +
                " chars \u2014 too large to preview. Render or Clear.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.outline,
        )
    }
}

/**
 * Holds the toggles that feed show(): autoFix decides whether lintAndFix repairs, and debugMode is
 * copied into each request.
 */
@Composable
internal fun SettingsCard(
    autoFix: Boolean,
    onAutoFixChange: (Boolean) -> Unit,
    debugMode: Boolean,
    onDebugModeChange: (Boolean) -> Unit,
) {
    SectionCard {
        ToggleRow(
            label = "Adm is JSON-decoded",
            subtitle = "Re-escape control bytes so the creative renders",
            checked = autoFix,
            onChange = onAutoFixChange,
        )
        // The debug_mode switch appears only when isDebugBuild() returns true. Otherwise the
        // debugMode value is left unchanged and is still sent with each request.
        if (isDebugBuild()) {
            ToggleRow(
                label = "debug_mode",
                subtitle = "Verbose render logs",
                checked = debugMode,
                onChange = onDebugModeChange,
            )
        }
    }
}

//  COMPONENTS

@Composable
private fun FieldLabel(text: String) {
    // Section labels are shown upper-cased with wide letter spacing, whatever case the caller
    // passes.
    Text(
        text.uppercase(),
        style = MaterialTheme.typography.labelSmall,
        color = MaterialTheme.colorScheme.outline,
        letterSpacing = 0.6.sp,
    )
}

/** Filled, underline-less input on a rounded solriviaFieldBg box. */
@Composable
private fun FlatField(
    value: String,
    onValueChange: (String) -> Unit,
    modifier: Modifier = Modifier,
    singleLine: Boolean = false,
    textStyle: TextStyle = TextStyle.Default,
    keyboardOptions: KeyboardOptions = KeyboardOptions.Default,
) {
    // fillMaxWidth is appended after the caller's modifier, so width is always full while height
    // limits come from the caller. Transparent indicators in every state remove the underline.
    TextField(
        value = value,
        onValueChange = onValueChange,
        modifier = modifier.fillMaxWidth(),
        singleLine = singleLine,
        textStyle = textStyle,
        keyboardOptions = keyboardOptions,
        shape = RoundedCornerShape(10.dp),
        colors = TextFieldDefaults.colors(
            focusedContainerColor = solriviaFieldBg,
            unfocusedContainerColor = solriviaFieldBg,
            focusedIndicatorColor = Color.Transparent,
            unfocusedIndicatorColor = Color.Transparent,
            disabledIndicatorColor = Color.Transparent,
        ),
    )
}

/** Rounded card surface with a soft elevation and padded column content. */
@Composable
private fun SectionCard(content: @Composable ColumnScope.() -> Unit) {
    // Every caller's content is laid out in this padded Column, 8.dp apart, which is why content
    // takes a ColumnScope receiver.
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(13.dp),
        colors = CardDefaults.cardColors(containerColor = MaterialTheme.colorScheme.surface),
        elevation = CardDefaults.cardElevation(defaultElevation = 1.dp),
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) { content() }
    }
}

/**
 * Render is disabled and shows a spinner while isLoading is true, which prevents a second tap from
 * starting a duplicate render. Hide is shown only when hasRender is true.
 */
@Composable
internal fun ActionRow(
    isLoading: Boolean,
    hasRender: Boolean,
    onShow: () -> Unit,
    onHide: () -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        modifier = Modifier.fillMaxWidth(),
    ) {
        // weight(1f) lets Render take the width left over by the optional Hide button.
        Button(
            onClick = onShow,
            enabled = !isLoading,
            modifier = Modifier.weight(1f),
            shape = RoundedCornerShape(13.dp),
            elevation = ButtonDefaults.buttonElevation(defaultElevation = 3.dp),
        ) {
            if (isLoading) {
                CircularProgressIndicator(
                    modifier = Modifier.size(18.dp),
                    strokeWidth = 2.dp,
                    color = MaterialTheme.colorScheme.onPrimary,
                )
                Spacer(Modifier.width(8.dp))
                Text("Loading\u2026")
            } else {
                Text("Render")
            }
        }
        if (hasRender) {
            OutlinedButton(
                onClick = onHide,
                shape = RoundedCornerShape(13.dp),
            ) { Text("Hide") }
        }
    }
}

/**
 * Draws one equal-width segment per AdMarkupType entry, in declaration order. The active segment
 * gets a shadow, the background colour and primary text.
 */
@Composable
internal fun FormatSelector(
    selected: AdMarkupType,
    onSelect: (AdMarkupType) -> Unit,
) {
    // Seated white row with the chosen option lifted as a light pill.
    Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(13.dp))
            .background(Color.White).padding(4.dp),
        horizontalArrangement = Arrangement.spacedBy(4.dp),
        verticalAlignment = Alignment.Top,
    ) {
        AdMarkupType.entries.forEach { type ->
            val active = selected == type
            val pill = RoundedCornerShape(9.dp)
            // Shadow comes before clip so it is not clipped away. Clip comes before background and
            // clickable so the fill and the ripple take the pill shape, and padding comes last so
            // the whole pill is tappable.
            Box(
                modifier = Modifier.weight(1f)
                    .then(if (active) Modifier.shadow(2.dp, pill) else Modifier)
                    .clip(pill)
                    .then(if (active) Modifier.background(solriviaBackground) else Modifier)
                    .clickable { onSelect(type) }
                    .padding(horizontal = 4.dp, vertical = 8.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    type.segLabel,
                    maxLines = 1,
                    style = MaterialTheme.typography.labelLarge,
                    color = if (active) MaterialTheme.colorScheme.primary
                    else MaterialTheme.colorScheme.onSurface,
                )
            }
        }
    }
}

/**
 * Label and subtitle on the left and a Switch on the right. The switch only reports changes, and
 * checked comes from the caller's state.
 */
@Composable
private fun ToggleRow(
    label: String,
    subtitle: String,
    checked: Boolean,
    onChange: (Boolean) -> Unit,
) {
    Row(
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
        modifier = Modifier.fillMaxWidth(),
    ) {
        // weight(1f) makes the text column take the leftover width, which keeps the Switch at the
        // end even with long subtitles.
        Column(modifier = Modifier.weight(1f)) {
            Text(label, style = MaterialTheme.typography.bodyMedium)
            Text(
                subtitle,
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        }
        Switch(checked = checked, onCheckedChange = onChange)
    }
}

/**
 * Console palette used only by LogSection and LogRow.
 */
private val LogConsoleBg = Color(0xFF14161A)
private val LogGreen = Color(0xFF4ade80)
private val LogRed = Color(0xFFf87171)
private val LogAmber = Color(0xFFfbbf24)
private val LogMuted = Color(0xFF94a3b8)
private val LogInk = Color(0xFFe2e8f0)

/**
 * Shows the log lines in the order given, which is newest first for lists filled by the log
 * extension. The count and the Clear link appear only when there is output.
 */
@Composable
internal fun LogSection(output: List<String>, onClear: () -> Unit) {
    SectionCard {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            modifier = Modifier.fillMaxWidth(),
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FieldLabel("Output")
                if (output.isNotEmpty()) {
                    Text(
                        "${output.size}",
                        style = MaterialTheme.typography.labelSmall,
                        color = MaterialTheme.colorScheme.outline,
                    )
                }
            }
            if (output.isNotEmpty()) {
                Text(
                    "Clear",
                    modifier = Modifier.clickable(onClick = onClear),
                    style = MaterialTheme.typography.labelLarge,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }
        if (output.isEmpty()) {
            Text(
                "No output yet \u2014 Render to see the funnel.",
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.outline,
            )
        } else {
            Column(
                modifier = Modifier.fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(LogConsoleBg)
                    .padding(horizontal = 12.dp, vertical = 10.dp),
                verticalArrangement = Arrangement.spacedBy(7.dp),
            ) {
                // take(MAX_LOG_LINES) bounds the rows drawn even if the list passed in is longer
                // than the cap.
                output.take(MAX_LOG_LINES).forEach { LogRow(it) }
            }
        }
    }
}

/**
 * Colour of each severity's dot. For SUCCESS, ERROR, WARN and STEP the text uses the same colour,
 * while LogRow draws INFO text in LogInk.
 */
internal enum class LogSeverity(val color: Color) {
    SUCCESS(LogGreen),
    ERROR(LogRed),
    WARN(LogAmber),
    INFO(LogMuted),
    STEP(LogInk),
}

/**
 * Draws one log line as a coloured dot and monospace text. The 5.dp top padding lines the dot up
 * with the first text line.
 */
@Composable
private fun LogRow(line: String) {
    // The displayed text has the leading symbol removed when one matched.
    val (severity, text) = classifyLog(line)
    Row(
        verticalAlignment = Alignment.Top,
        horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Box(
            modifier = Modifier.padding(top = 5.dp).size(6.dp).clip(CircleShape)
                .background(severity.color),
        )
        Text(
            text,
            style = MaterialTheme.typography.bodySmall,
            fontFamily = FontFamily.Monospace,
            lineHeight = 16.sp,
            color = if (severity == LogSeverity.INFO) LogInk else severity.color,
            modifier = Modifier.weight(1f),
        )
    }
}

/**
 * Rules are tried in order and the first match wins. Symbol prefixes come first, and their symbol
 * is stripped and the rest trimmed: "✓ bid response received" gives SUCCESS and "bid response
 * received". The wording rules keep the line as it is, and the "displayed"/"loaded" suffix rule is
 * checked before the error wording. Anything unmatched is INFO.
 */
internal fun classifyLog(line: String): Pair<LogSeverity, String> = when {
    line.startsWith("\u2713") -> LogSeverity.SUCCESS to line.removePrefix("\u2713").trim()
    line.startsWith("\u2717") -> LogSeverity.ERROR to line.removePrefix("\u2717").trim()
    line.startsWith("\u26a0") -> LogSeverity.WARN to line.removePrefix("\u26a0").trim()
    line.startsWith("\u2192") -> LogSeverity.STEP to line.removePrefix("\u2192").trim()
    // Example: "· ad loaded" matches no symbol but ends with "loaded", so it is SUCCESS and keeps
    // its dot prefix.
    line.endsWith("displayed") || line.endsWith("loaded") -> LogSeverity.SUCCESS to line
    line.startsWith("load failed") || line.startsWith("show error") ||
        line.startsWith("scene error") || line.contains("load failed")
    -> LogSeverity.ERROR to line
    // Catches the lintAndFix "auto-fixed" message, which has no leading symbol. "auto-fix off"
    // does not match this prefix and stays INFO.
    line.startsWith("auto-fixed") -> LogSeverity.WARN to line
    else -> LogSeverity.INFO to line
}

// endregion
