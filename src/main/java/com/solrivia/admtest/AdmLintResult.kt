package com.solrivia.admtest

/** Lint summary for one `adm` payload. */
data class AdmLintResult(
    /** Map of character code → count for every **literal character** < 0x20 in the ADM. */
    val controlByteCounts: Map<Int, Int>,
) {
    /**
     * `true` when the ADM contains any control character outside
     * `[0x09 (tab), 0x0A (LF), 0x0D (CR)]`.
     */
    val suspiciousDoubleDecode: Boolean
        get() = controlByteCounts.keys.any { it !in LEGAL_WHITESPACE }

    /**
     * Includes tab, LF and CR, unlike suspiciousDoubleDecode.
     */
    val totalControlBytes: Int get() = controlByteCounts.values.sum()

    /** `\b×N, \n×M`, etc., sorted by code point. */
    fun summary(): String =
        controlByteCounts.entries
            .sortedBy { it.key }
            .joinToString(", ") { (code, count) -> "${escapeName(code)}×$count" }

    /**
     * An empty map gives false for suspiciousDoubleDecode and an empty summary.
     */
    private companion object {
        /** Control characters treated as legal whitespace: tab, LF and CR. */
        val LEGAL_WHITESPACE: Set<Int> = setOf(0x09, 0x0A, 0x0D)
        /**
         * Codes without a short form are padded to two hex digits, so 0x01 is "0x01"; {0x0A=2,
         * 0x01=1} summarises as "0x01×1, \n×2".
         */
        fun escapeName(code: Int): String = when (code) {
            0x08 -> "\\b"
            0x09 -> "\\t"
            0x0A -> "\\n"
            0x0C -> "\\f"
            0x0D -> "\\r"
            else -> "0x" + code.toString(16).padStart(2, '0')
        }
    }
}
