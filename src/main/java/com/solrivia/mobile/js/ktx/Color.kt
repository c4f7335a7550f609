package com.solrivia.mobile.js.ktx

import android.graphics.Color

/** A colour text such as "#RRGGBB", "#AARRGGBB" or "red" as a colour int. */
fun String.toColor(): Int = Color.parseColor(this)
