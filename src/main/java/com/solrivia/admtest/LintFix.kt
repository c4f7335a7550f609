package com.solrivia.admtest

/**
 * Holds an ADM string together with the messages produced for it.
 */
private data class LintFix(val adm: String, val messages: List<String>)
