package com.solrivia.mobile.ktx

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.util.Log
import kotlin.math.roundToInt

/** Opens [url] in the app that handles it, such as the browser. */
fun Context.openExternalLink(url: String) {
    val intent = Intent(Intent.ACTION_VIEW, Uri.parse(url))
    if (this !is Activity) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
    try {
        startActivity(intent)
    } catch (e: ActivityNotFoundException) {
        Log.e("openExternalLink", "No app opens $url")
    }
}

/** Pixels to dp, rounded to the nearest dp. */
fun pxToDp(px: Int, context: Context): Int = (px / context.resources.displayMetrics.density).roundToInt()

fun dpToPx(dp: Int, context: Context): Float = dp * context.resources.displayMetrics.density
