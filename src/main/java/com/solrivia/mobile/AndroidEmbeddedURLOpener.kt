/*
 * Opens a URL in a Custom Tab and returns whether launching it succeeded, so the caller can fall
 * back to another way of opening it.
 */
package com.solrivia.mobile

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.browser.customtabs.CustomTabsIntent

object AndroidEmbeddedURLOpener {
    fun openUrl(context: Context, url: String?): Boolean {
        // Null, empty or whitespace-only URLs return false without building an intent.
        if (url.isNullOrBlank()) {
            return false
        }

        return try {
            openInCustomTabs(context, url)
            true
        } catch (_: Throwable) {
            false
        }
    }

    private fun openInCustomTabs(context: Context, url: String) {
        val uri = Uri.parse(url)
        val customTabsIntent = CustomTabsIntent.Builder()
            .setShowTitle(true)
            .setUrlBarHidingEnabled(true)
            .build()

        // Launching from a context that is not an Activity needs the new-task flag.
        if (context !is Activity) {
            customTabsIntent.intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        customTabsIntent.launchUrl(context, uri)
    }

}
