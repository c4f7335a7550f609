/*
 * Builds a scrollable test screen for ad markup with these sections in order: a format picker, a
 * markup editor, settings, show/hide actions, a render stage and a log. The class keeps no state
 * of its own and reads and writes the caller's snapshot maps and mutable states. Markup, render
 * requests and logs are keyed by the selected AdMarkupType, so changing the selection swaps all
 * three at once. Showing and hiding are left to the onShow and onHide callbacks, while the stage
 * clears its own request on close and clears isLoading when ready.
 */
package com.solrivia.admtest

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraintsScope
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.only
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeContent
import androidx.compose.foundation.layout.windowInsetsPadding
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.WindowInsetsSides
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.snapshots.SnapshotStateList
import androidx.compose.runtime.snapshots.SnapshotStateMap
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

class AppBoxContent(
    private val admByType: SnapshotStateMap<AdMarkupType, String>,
    private val pickAdmFile: () -> Unit,
    private val renderByType: SnapshotStateMap<AdMarkupType, AdRenderRequest?>,
    private val onShow: () -> Unit,
    private val onHide: () -> Unit,
    private val logsByType: SnapshotStateMap<AdMarkupType, SnapshotStateList<String>>,
    private val selectedType: MutableState<AdMarkupType>,
    private val autoFix: MutableState<Boolean>,
    private val debugMode: MutableState<Boolean>,
    private val isLoading: MutableState<Boolean>,
    private val log: (String) -> Unit,
) {
    /**
     * Call this from a BoxWithConstraints so maxHeight is the measured space: 800dp caps the
     * editor at 320dp, but 200dp gives 120dp instead of 80dp.
     */
    @Composable
    operator fun invoke(
        boxScope: BoxWithConstraintsScope,
    ) {
        // Markup editor gets 40% of the available height, but never less than 120dp
        val admMaxHeight = (boxScope.maxHeight * 0.40f).coerceAtLeast(120.dp)

        // Insets come before the scroll, so content scrolls inside the safe vertical area;
        // horizontal insets are not applied here.
        Column(
            modifier = Modifier
                .windowInsetsPadding(WindowInsets.safeContent.only(WindowInsetsSides.Vertical))
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 16.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            Header()

            FormatSelector(selected = selectedType.value) { selectedType.value = it }

            // A type with no stored markup shows empty text. Each edit is saved under the type
            // selected at that moment, and the text is then passed to
            // autoFix.maybeAutoEnableJsonDecode along with that type's logs.
            MarkupCard(
                selectedType = selectedType.value,
                value = admByType[selectedType.value].orEmpty(),
                onValueChange = { new ->
                    admByType[selectedType.value] = new
                    autoFix.maybeAutoEnableJsonDecode(
                        logsByType = logsByType,
                        markupType = selectedType.value,
                        text = new,
                    )
                },
                onPickFile = pickAdmFile,
                admMaxHeight = admMaxHeight,
            )

            SettingsCard(
                autoFix = autoFix.value,
                onAutoFixChange = { autoFix.value = it },
                debugMode = debugMode.value,
                onDebugModeChange = { debugMode.value = it },
            )

            // hasRender is true only while the selected type has a non-null render request.
            ActionRow(
                isLoading = isLoading.value,
                hasRender = renderByType[selectedType.value] != null,
                onShow = onShow,
                onHide = onHide,
            )

            Box(
                modifier = Modifier.fillMaxWidth(),
                contentAlignment = Alignment.TopCenter,
            ) {
                // Closing sets the selected type's request to null, which also turns hasRender
                // false in ActionRow. onReady is the only place in this screen that sets isLoading
                // back to false.
                AdMarkupStage(
                    request = renderByType[selectedType.value],
                    onEvent = log,
                    onClosed = { renderByType[selectedType.value] = null },
                    onReady = { isLoading.value = false },
                )
            }

            // A type with no log list shows an empty log, and Clear then does nothing because of
            // the safe call.
            LogSection(
                output = logsByType[selectedType.value].orEmpty(),
                onClear = {
                    logsByType[selectedType.value]?.clear()
                }
            )
        }
    }
}
