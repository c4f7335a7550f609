package com.solrivia.admtest

import androidx.compose.ui.graphics.Color

/** Severity of a log line, with the color the log panel draws it in. */
private enum class LogSeverity(val color: Color) {
    /**
     * Declaration order sets each entry's ordinal and its position in entries().
     */
    SUCCESS(LogGreen),
    ERROR(LogRed),
    WARN(LogAmber),
    STEP(LogMuted),
    INFO(LogInk),
}
