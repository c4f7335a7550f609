/*
 * Helpers that clamp, round and scale nullable numbers.
 */
package com.solrivia.mobile.js

import java.math.BigDecimal
import java.math.RoundingMode

internal fun clamp01(value: Double?): Double? {
    if (value == null || value.isNaN()) return null
    return value.coerceIn(0.0, 1.0)
}

internal fun round2(value: Double?): Double? {
    // With HALF_UP, 0.125 becomes 0.13.
    return value?.let { BigDecimal.valueOf(it).setScale(2, RoundingMode.HALF_UP).toDouble() }
}

/**
 * Null counts as 0, so 128 with max 255.0 gives about 0.502.
 */
internal fun from0to255ToUnit(value: Int?, max: Double): Double {
    return ((value ?: 0).toDouble()) / max
}
