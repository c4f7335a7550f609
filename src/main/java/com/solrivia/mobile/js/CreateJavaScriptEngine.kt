package com.solrivia.mobile.js

import android.content.Context
import androidx.javascriptengine.JavaScriptSandbox
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService

/**
 * The sandboxed engine where the device offers the JavaScript sandbox service, else the engine
 * that answers every script with an empty object.
 */
fun createJavaScriptEngine(
    context: Context,
    jsModules: JavaScriptModules,
    bundleSource: JSBundleSource,
    logService: LogService,
    logContext: () -> LogContext,
): JavaScriptEngine =
    if (JavaScriptSandbox.isSupported()) {
        AndroidJavaScriptEngine(context, jsModules, bundleSource, logService, logContext)
    } else {
        UnsupportedJavaScriptEngine()
    }
