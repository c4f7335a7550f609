package com.solrivia.admtest

/** Outcome of a user-initiated file pick from the host platform picker. */
sealed interface FilePickResult {
    /** A file was chosen and its contents read. */
    data class Picked(val name: String, val text: String) : FilePickResult

    /** Reading the chosen file failed. */
    data class Failed(val error: String) : FilePickResult
}
