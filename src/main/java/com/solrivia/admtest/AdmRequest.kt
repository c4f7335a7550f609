package com.solrivia.admtest

/**
 * Input for an ADM check.
 */
data class AdmRequest(
    /** The creative's markup. */
    val adm: String,
    /** The app the bid is for. */
    val app: String,
    /** Whether the request is in debug mode. */
    val debugMode: Boolean,
    /** Which creative type the bid declared. */
    val type: AdMarkupType,
)
