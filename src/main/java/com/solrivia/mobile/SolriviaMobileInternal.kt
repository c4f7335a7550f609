/*
 * Starts the SDK and bridges Kotlin callers to a JavaScript engine. init runs on the main thread,
 * records this object as the companion instance and stores the params. It also resolves a shared
 * deferred that getFlag and getBidToken wait on through awaitInit before they evaluate script.
 * sendEvent does nothing until init succeeds, then hands evaluation to a main-thread scope that
 * swallows failures. onDestroy cancels the pending deferred, closes the engine and clears the
 * instance if it is still this object.
 */
package com.solrivia.mobile

import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import com.solrivia.mobile.js.modules.SharedHttpClients
import com.solrivia.mobile.logger.LogSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive

internal class SolriviaMobileInternal(
    private val initialization: Initialization,
    private val paramsHolder: InitParamsHolder,
    private val javaScriptEngine: JavaScriptEngine
) {
    /**
     * Set to true only by a successful init. After that, init returns early and sendEvent stops
     * ignoring calls.
     */
    var isInitialized: Boolean = false
        private set

    /**
     * SupervisorJob keeps one failed event launch from cancelling the others, and the empty
     * handler drops any uncaught exception.
     */
    private val eventScope = CoroutineScope(
        Dispatchers.Main + SupervisorJob() + CoroutineExceptionHandler { _, _ -> }
    )

    /**
     * Null until the first init. awaitInit treats null as not initialized and throws.
     */
    private var initDeferred: CompletableDeferred<Unit>? = null

    suspend fun init(initParams: InitParams): InitResult = withContext(Dispatchers.Main) {
        // Assigned before the early return, so the companion instance is always the object that
        // called init most recently.
        _instance = this@SolriviaMobileInternal
        if (isInitialized) return@withContext InitSuccess
        paramsHolder.params = initParams

        // An attempt still running keeps its deferred, so callers already waiting hear of this one
        // too. Otherwise the attempt gets a fresh deferred: callers arriving after a failed init
        // wait for this retry rather than seeing the old failure.
        initDeferred = initDeferred?.takeIf { it.isActive } ?: CompletableDeferred()

        val result = initialization.init(
            Initialization.InitParams(initParams.key, paramsHolder.sdkPlugin.pluginName)
        )
        when (result) {
            Initialization.Result.Success -> {
                isInitialized = true
                SharedHttpClients.warmUp(SharedHttpClients.POOL_ORTB, "https://ortb.adsdk.example/")
                val ts = solriviaNowMs()
                // On success the second argument is undefined; the failure call below passes 1
                // plus the error text. Both put the timestamp fifth.
                javaScriptEngine.evaluateJavaScript(
                    "adService.sendEvent(`sdk-init`, undefined, undefined, undefined, $ts)"
                )
                initDeferred?.complete(Unit)
                InitSuccess
            }
            is Initialization.Result.Failure -> {
                val ts = solriviaNowMs()
                // The error is escaped because it is inserted into a backtick template literal.
                val js = escapeForJs(result.error)
                javaScriptEngine.evaluateJavaScript(
                    "adService.sendEvent(`sdk-init`, 1, `$js`, undefined, $ts)"
                )
                // Callers waiting in awaitInit rethrow this IllegalStateException, which getFlag
                // and getBidToken turn into null or an empty string.
                initDeferred?.completeExceptionally(IllegalStateException("Acme SDK init failed: ${result.error}"))
                InitFailure(result.error)
            }
        }
    }

    fun setPrivacyParams(params: PrivacyParams?) {
        // When no params are stored yet, the elvis branch returns before assigning, so the holder
        // stays null and the call is dropped.
        paramsHolder.params = paramsHolder.params?.copy(privacyParams = params)
            ?: run {
                println("Acme: setPrivacyParams called before init(); pass privacyParams via InitParams instead")
                return
            }
    }

    fun setCustomProps(props: Map<String, String>?) {
        paramsHolder.params = paramsHolder.params?.copy(customProps = props)
            ?: run {
                println("Acme: setCustomProps called before init(); pass customProps via InitParams instead")
                return
            }
    }

    suspend fun getFlag(key: String): String? {
        return try {
            awaitInit()
            // JSON encoding gives a quoted, escaped JS string literal: a"b becomes "a\"b".
            val keyJson = defaultJson.encodeToString(key)
            // The script returns the text null when the service or its get function is missing,
            // and that decodes to a Kotlin null.
            val js =
                "(function(){ var s = typeof solriviaFlagsService !== 'undefined' ? solriviaFlagsService : null; " +
                    "if (!s || typeof s.get !== 'function') return JSON.stringify(null); " +
                    "return JSON.stringify(s.get($keyJson)); })()"
            when (val result = javaScriptEngine.evaluateJavaScript(js)) {
                is JavaScriptEngine.EvaluateSuccess -> defaultJson.decodeFromString<String?>(result.result)
                is JavaScriptEngine.EvaluateFailure -> null
            }
        } catch (e: CancellationException) {
            // Rethrown so that coroutine cancellation is not reported as a missing flag.
            throw e
        } catch (e: IllegalStateException) {
            // Covers both awaitInit before any init and a failed init, and returns null without
            // logging either.
            null
        } catch (e: Throwable) {
            e.printStackTrace()
            null
        }
    }

    suspend fun getBidToken(params: BidTokenParams): String {
        return try {
            awaitInit()
            // Params are serialized to JSON, then escaped so they fit inside the backtick string
            // passed to the bid token service.
            val paramsJson = escapeForJs(defaultJson.encodeToString(params))
            when (val result = javaScriptEngine.evaluateJavaScript("bidTokenService.get(`$paramsJson`);")) {
                is JavaScriptEngine.EvaluateSuccess -> result.result
                is JavaScriptEngine.EvaluateFailure -> ""
            }
        } catch (e: CancellationException) {
            throw e
        } catch (e: IllegalStateException) {
            ""
        } catch (e: Throwable) {
            e.printStackTrace()
            ""
        }
    }

    /**
     * Publishes [eventName] (and optional [params]) to the JS `adService` event
     * bus. Fire-and-forget - the result is discarded.
     */
    fun sendEvent(
        eventName: String,
        params: Map<String, Any>? = null,
        source: LogSource = LogSource.JS
    ) {
        if (!isInitialized) return

        // The timestamp is taken at call time, not when the launched coroutine runs.
        val timestamp = solriviaNowMs()
        val escapedEventName = escapeForJs(eventName)
        // An empty map is treated like null. Values are stringified, so mapOf("n" to 3) becomes
        // {"n":"3"} before it is escaped and wrapped in backticks.
        val paramsJson = params?.takeIf { it.isNotEmpty() }
            ?.let { p ->
                val jsonMap = JsonObject(p.mapValues { JsonPrimitive(it.value.toString()) })
                jsonMap.toString()
            }
            ?.let {
                val escaped = escapeForJs(it)
                "`$escaped`"
            } ?: "null"
        eventScope.launch {
            try {
                val js =
                    "adService.sendEvent(`$escapedEventName`, undefined, null, $paramsJson, $timestamp, `${source.wire}`)"
                javaScriptEngine.evaluateJavaScript(js)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Throwable) {
            }
        }
    }

    suspend fun awaitInit() {
        val deferred =
            initDeferred ?: throw IllegalStateException("Acme SDK not initialized")
        deferred.await()
    }

    fun onDestroy() {
        // Cancelling makes callers suspended in awaitInit throw CancellationException, which
        // getFlag and getBidToken rethrow.
        initDeferred?.cancel()
        initDeferred = null
        try {
            javaScriptEngine.close()
        } catch (_: Throwable) {
        }
        // The identity check keeps a destroyed older object from clearing the instance that a
        // newer object set.
        if (_instance === this) _instance = null
    }

    companion object {
        val VERSION: String
            get() = SDK_VERSION

        /**
         * Set by init and cleared by onDestroy.
         */
        private var _instance: SolriviaMobileInternal? = null
        val instance: SolriviaMobileInternal? get() = _instance
    }
}
