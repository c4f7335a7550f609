package com.solrivia.admtest

/**
 * Walks the ADM content and counts occurrences of each control character
 * (code < 0x20) appearing as a *literal* character. Many control characters
 * other than tab / LF / CR are the fingerprint of a double decode upstream.
 */
fun lintAdm(adm: String): AdmLintResult {
    val counts = mutableMapOf<Int, Int>()
    for (ch in adm) {
        val code = ch.code
        // Counts per UTF-16 unit: "a\n\b\b" gives {0x0A=1, 0x08=2}; empty input gives an empty
        // map.
        if (code < 0x20) counts[code] = (counts[code] ?: 0) + 1
    }
    return AdmLintResult(counts)
}

/**
 * Replaces literal `\b`, `\t`, `\n`, `\f` and `\r` with their two-character
 * escape form and drops every other control character below 0x20.
 */
fun repairDoubleDecodedAdm(adm: String): String = buildString(adm.length) {
    // Tab, LF and CR are escaped too, so "x\ty" (3 chars) becomes 4 chars; 0x01 is dropped.
    for (ch in adm) when (ch) {
        '\b'               -> append("\\b")
        '\u000c'           -> append("\\f")
        '\n'               -> append("\\n")
        '\r'               -> append("\\r")
        '\t'               -> append("\\t")
        else -> if (ch.code >= 0x20) append(ch)
    }
}
