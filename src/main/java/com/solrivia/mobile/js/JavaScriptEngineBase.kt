/*
 * Base for a JavaScript engine that loads its main script, decodes bundle metadata and runs a
 * message pump between the script and native modules. The main script comes from the bundle source
 * when it reports success, otherwise from the subclass fallback. The pump pulls queued messages
 * from the script, hands each to the modules, and evaluates the modules' replies back into the
 * script. The coroutine scope is shared by logging and the pump, and closing the engine cancels
 * both. At most one pump runs at a time, enforced by a flag guarded by a lock.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.BuildKonfig
import com.solrivia.mobile.SyncLock
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import com.solrivia.mobile.logger.kotlinSdkEvent
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.longOrNull

abstract class JavaScriptEngineBase(
    private val javaScriptModules: JavaScriptModules,
    internal val jsBundleSource: JSBundleSource,
    private val logService: LogService,
    private val logContextProvider: () -> LogContext = { LogContext() },
    val localBundle: Boolean = BuildKonfig.JS_ENV == "local",
) : JavaScriptEngine {

    // SupervisorJob keeps a failing log send from cancelling the scope, so the pump and later
    // logging keep running.
    private val coroutineScope = CoroutineScope(
        Dispatchers.Default + CoroutineName("SolriviaJsEngineBase") +
                SupervisorJob()
    )

    // Pause before pulling again after a non-array reply or a thrown error; subclasses may
    // override it.
    protected open val bridgeRetryDelayMs: Long = 1_000
    
    // Read and written only inside pumpLock, so two callers cannot both start a pump.
    private var bridgePumpActive = false
    private val pumpLock = SyncLock()

    abstract suspend fun mainScriptFallback(): Pair<String, JSBundleSource.Info>

    // Fire-and-forget: the send runs in the engine scope, so events logged after close are not
    // sent.
    protected fun logCritical(eventName: String, error: String?) {
        coroutineScope.launch {
            logService.send(
                event = kotlinSdkEvent(
                    name = eventName,
                    error = error,
                    logContext = logContextProvider(),
                    severity = 60002,
                )
            )
        }
    }

    suspend fun loadMainScript(
        currentVersion: String,
    ): Pair<String, JSBundleSource.Info> {

        // Any result other than Success, whatever its kind, is handled by the subclass fallback.
        return when (val bundleSourceResult = jsBundleSource.load(currentVersion)) {
            is JSBundleSource.Result.Success -> {
                Pair(
                    bundleSourceResult.bundle,
                    bundleSourceResult.info,
                )
            }

            else -> {
                mainScriptFallback()
            }
        }
    }

    fun getInfo(
        infoJson: String,
    ): JSBundleSource.Info {
        // Malformed JSON never throws to the caller; it is logged and a default Info is returned.
        return try {
            defaultJson.decodeFromString<JSBundleSource.Info>(
                infoJson,
            )
        } catch (throwable: Throwable) {
            logCritical("engine-base-get-info-failed", throwable.message)
            JSBundleSource.Info()
        }
    }

    fun getBundleStatus(
        statusJson: String?,
    ): JavaScriptEngine.Status? {
        // A null input returns null without logging; only decode failures are printed and logged.
        return statusJson?.let {
            try {
                defaultJson.decodeFromString<JavaScriptEngine.Status?>(it)
            } catch (throwable: Throwable) {
                throwable.printStackTrace()
                logCritical("engine-base-bundle-status-failed", throwable.message)
                null

            }
        }
    }

    fun saveBundleToCache(
        bundle: String,
        info: JSBundleSource.Info,
    ) {
        jsBundleSource.saveBundleToCache(
            bundle,
            info,
        )
    }

    // Bundle and info are read separately; if either is missing the pair is treated as absent.
    suspend fun getBundleFromCache(): Pair<String, JSBundleSource.Info>? {
        val bundle = jsBundleSource.getBundleFromCache()
        val info = jsBundleSource.getInfoFromCache()
        return if (bundle != null && info != null) bundle to info else null
    }

    fun readBridgeMessages() {
        // Check-and-set under the lock: a call made while a pump is running returns without
        // starting a second one.
        val shouldStart = pumpLock.withLock {
            if (bridgePumpActive) {
                false
            } else {
                bridgePumpActive = true
                true
            }
        }
        if (!shouldStart) return
        coroutineScope.launch {
            try {
                pumpLoop()
            } finally {
                // Runs on normal exit, error or cancellation, so a later readBridgeMessages call
                // can start a fresh pump.
                pumpLock.withLock { bridgePumpActive = false }
            }
        }
    }

    // The loop ends when the scope is cancelled, when an evaluation fails, or when the pull
    // returns a Promise.
    private suspend fun pumpLoop() {
        // Cleared once the pump stops so pending module callbacks no longer reach the bridge.
        var running = true
        while (true) {
            if (!coroutineScope.isActive) return
            
            var messagesJson: String? = null
            try {
                val evaluateResult = evaluateJavaScript(
                    "javaScriptEngineBridge.pullMessages();",
                )

                if (evaluateResult is JavaScriptEngine.EvaluateSuccess) {
                    messagesJson = evaluateResult.result

                    // The reply is used as a synchronous JSON string, so a Promise reply stops the
                    // pump instead of being retried.
                    if (messagesJson == "[object Promise]") {
                        logCritical("engine-base-bridge-non-json", "promise-return unsupported: $messagesJson")
                        running = false
                        return
                    }

                    // A null or non-array reply is logged and retried after the delay; a parsed
                    // array, even "[]", is followed at once by the next pull.
                    if (messagesJson?.startsWith("[") == true) {
                        defaultJson
                            .parseToJsonElement(messagesJson)
                            .jsonArray
                            .forEach { element ->
                                try {
                                    // A non-object element throws here and is logged below, and
                                    // the remaining elements are still dispatched.
                                    val obj = element.jsonObject
                                    val messageId = obj["id"]?.jsonPrimitive?.longOrNull
                                    val method = obj["method"]?.jsonPrimitive?.contentOrNull
                                    val props = obj["props"]

                                    javaScriptModules.callMethod(
                                        method = method,
                                        props = props,
                                        onPayload = {
                                            if (running) {
                                                // The payload string is inserted unquoted as a
                                                // script expression; for id 7 and payload {"a":1}
                                                // this evaluates
                                                // javaScriptEngineBridge.callResult({messageId:7,payload:{"a":1}});
                                                // a missing id appears as null.
                                                evaluateJavaScript("javaScriptEngineBridge.callResult({messageId:$messageId,payload:$it});")
                                            }
                                        },
                                        evaluateJavaScript = {
                                            if (running) {
                                                // The script callback's string is evaluated as script
                                                // without being wrapped.
                                                evaluateJavaScript(it)
                                            }
                                        },
                                    )
                                } catch (cancellationException: CancellationException) {
                                    // Rethrown so cancelling the scope ends the pump rather than
                                    // being logged as a dispatch error.
                                    throw cancellationException
                                } catch (throwable: Throwable) {
                                    logCritical(
                                        "engine-base-read-bridge-failed",
                                        "message dispatch: ${throwable.message}\n\nmessage: $element",
                                    )
                                }
                            }
                    } else {
                        logCritical("engine-base-bridge-non-json", messagesJson)
                        delay(bridgeRetryDelayMs)
                    }
                } else {
                    // A failed evaluation ends the pump and clears running so late module
                    // callbacks no longer evaluate script.
                    running = false
                    return
                }
            } catch (cancellationException: CancellationException) {
                throw cancellationException
            } catch (throwable: Throwable) {
                // Covers array-parse and evaluation errors; the raw reply is logged before
                // retrying after the delay.
                logCritical(
                    "engine-base-read-bridge-failed",
                    "${throwable.message}\n\nmessagesJson: $messagesJson",
                )
                delay(bridgeRetryDelayMs)
            }
        }
    }

    // Modules are closed before the scope is cancelled, and each step's error is only printed, so
    // the second step still runs when the first fails.
    override fun close() {
        runCatching {
            javaScriptModules.close()
        }.exceptionOrNull()?.printStackTrace()
        runCatching {
            coroutineScope.cancel()
        }.exceptionOrNull()?.printStackTrace()
    }
}
