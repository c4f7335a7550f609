package com.solrivia.mobile

import android.app.Activity
import android.app.Application
import android.os.Build
import android.os.Bundle
import java.lang.ref.WeakReference

internal val SDK_VERSION: String = BuildKonfig.VERSION

internal val PLATFORM: String = BuildKonfig.PLATFORM

/** Android API level, compared with the bundle's minimum OS version. */
internal val OS_VERSION: String = Build.VERSION.SDK_INT.toString()

/** Only a dev bundle environment counts as a debug SDK build. */
internal val IS_DEBUG: Boolean = BuildKonfig.JS_ENV == "dev"

internal fun solriviaNowMs(): Long = System.currentTimeMillis()

/**
 * A plain monitor lock usable from shared code.
 */
class SyncLock {
    fun <T> withLock(block: () -> T): T = synchronized(this) { block() }
}

/**
 * Keeps the activity that is in front; weakly held so a finished activity is not retained.
 */
object ForegroundActivityTracker : Application.ActivityLifecycleCallbacks {
    private var current: WeakReference<Activity>? = null

    val foregroundActivity: Activity?
        get() = current?.get()

    override fun onActivityResumed(activity: Activity) {
        current = WeakReference(activity)
    }

    override fun onActivityPaused(activity: Activity) {
        if (current?.get() === activity) current = null
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {}
    override fun onActivityStarted(activity: Activity) {}
    override fun onActivityStopped(activity: Activity) {}
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) {}
}
