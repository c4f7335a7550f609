package com.solrivia.mobile.logger

import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.js.defaultJson
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/** Where an SDK event comes from, with the text the log endpoint and the bundle expect. */
enum class LogSource(val wire: String) {
    JS("js"),
}

/** The app and SDK a log event describes. */
@Serializable
data class LogContext(
    val applicationId: String? = null,
    val applicationVersion: String? = null,
    val sdkVersion: String? = null,
    val osVersion: String? = null
)

@Serializable
data class LogEvent(
    val name: String,
    val error: String? = null,
    val severity: Int? = null,
    val source: String,
    val context: LogContext,
    val timestamp: Long = solriviaNowMs()
)

/** An event raised by the Kotlin side of the SDK. */
fun kotlinSdkEvent(name: String, error: String?, logContext: LogContext, severity: Int? = null): LogEvent =
    LogEvent(name = name, error = error, severity = severity, source = "kotlin", context = logContext)

/** The JS bundle could not be loaded from its server. */
fun kotlinBundleLoadError(name: String, error: String?, logContext: LogContext): LogEvent =
    kotlinSdkEvent(name, error, logContext)

interface LogService {
    suspend fun send(event: LogEvent)
}

interface LogTransport {
    suspend fun post(url: String, headers: Map<String, String>, body: String)
}

/**
 * Posts each event, as a batch of one, to the SDK's log endpoint through [transport].
 */
class FetchLogService(
    private val transport: LogTransport,
    private val url: String = LOG_URL
) : LogService {
    override suspend fun send(event: LogEvent) {
        transport.post(url, mapOf("Content-Type" to "application/json"), defaultJson.encodeToString(listOf(event)))
    }

    companion object {
        const val LOG_URL = "https://log.adsdk.example/v1/events"
    }
}
