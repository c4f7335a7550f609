package com.solrivia.mobile.js

import com.solrivia.mobile.OS_VERSION
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.logger.LogContext
import kotlinx.serialization.json.Json

/**
 * The JSON shared by the SDK and the bundle: the bundle's objects carry more keys than the Kotlin
 * types, and defaults are written so the bundle sees every field.
 */
val defaultJson: Json = Json {
    ignoreUnknownKeys = true
    encodeDefaults = true
    explicitNulls = false
}

/**
 * Escapes [value] for a JavaScript template literal (the text between backticks): backslashes,
 * backticks and `$` (which could open a `${` placeholder).
 */
fun escapeForJs(value: String): String = buildString(value.length) {
    for (c in value) {
        when (c) {
            '\\', '`', '$' -> append('\\').append(c)
            else -> append(c)
        }
    }
}

@JvmName("escapeStringForJs")
fun String.escapeForJs(): String = escapeForJs(this)

/**
 * Builds the log context from the current app data each time it is called.
 */
fun logContextFromAppData(appDataService: AppDataServiceBase): () -> LogContext = {
    val appData = appDataService.getAppData()
    LogContext(
        applicationId = appData.applicationId,
        applicationVersion = appData.applicationVersion,
        sdkVersion = appData.sdkVersion,
        osVersion = OS_VERSION,
    )
}
