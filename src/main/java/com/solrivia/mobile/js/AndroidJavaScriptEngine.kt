/*
 * Runs app JavaScript in an androidx.javascriptengine sandbox, with one isolate per engine and all
 * isolate work on a dedicated thread. start() shares a bootstrap that connects the process-wide
 * sandbox, creates an isolate and runs a bundle. It publishes the isolate only once the bundle's
 * `status` reports loaded. evaluateJavaScript() starts the engine lazily and evaluates once. If
 * the isolate is dead or missing, it drops the isolate and, if unchanged, the shared sandbox, then
 * restarts and retries once. A terminated callback, a script failure and close() also clear the
 * isolate, so isStarted() is false until a new bootstrap succeeds.
 */
package com.solrivia.mobile.js

import android.content.Context
import android.util.Log
import androidx.javascriptengine.EvaluationFailedException
import androidx.javascriptengine.EvaluationResultSizeLimitExceededException
import androidx.javascriptengine.JavaScriptException
import androidx.javascriptengine.JavaScriptIsolate
import androidx.javascriptengine.JavaScriptSandbox
import com.solrivia.mobile.IS_DEBUG
import com.solrivia.mobile.logger.LogContext
import com.solrivia.mobile.logger.LogService
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicBoolean
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.guava.await
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.decodeFromString

internal class AndroidJavaScriptEngine(
    private val context: Context,
    javaScriptModules: JavaScriptModules,
    jsBundleSource: JSBundleSource,
    private val logService: LogService,
    logContextProvider: () -> LogContext = { LogContext() },
) : JavaScriptEngineBase(javaScriptModules, jsBundleSource, logService, logContextProvider) {

    companion object {
        const val THREAD_NAME_PREFIX = "SolriviaJsEngine"
        /**
         * Shared by every engine instance in the process; created lazily under sandboxMutex and
         * cleared only by discardSandboxIfSame.
         */
        @Volatile private var jsSandbox: JavaScriptSandbox? = null
        private val engineIdCounter = AtomicInteger(0)
        private val sandboxMutex = Mutex()
    }

    // Distinct per instance, so each engine's thread and coroutine name can be told apart in logs.
    private val engineId = engineIdCounter.incrementAndGet()
    private val isClosed = AtomicBoolean(false)
    // Bootstrap, every evaluation and terminated-callback cleanup run on this one thread, which
    // serializes their use of jsIsolate.
    private val singleThreadExecutor = Executors.newSingleThreadExecutor { r ->
        Thread(r, "$THREAD_NAME_PREFIX-$engineId")
    }
    private val singleThreadDispatcher = singleThreadExecutor.asCoroutineDispatcher()
    // SupervisorJob keeps one failed bootstrap or evaluation from cancelling the scope for later
    // ones.
    val singleThreadScope =
        CoroutineScope(singleThreadDispatcher + CoroutineName("$THREAD_NAME_PREFIX-$engineId") + SupervisorJob())
    // Records the sandbox the published isolate came from, so a retry discards that sandbox and
    // not one a later bootstrap connected.
    @Volatile private var currentSandbox: JavaScriptSandbox? = null
    @Volatile private var jsIsolate: JavaScriptIsolate? = null
    private val startLock = Any()
    // Guarded by startLock; holds the bootstrap that concurrent start() callers await.
    private var startDeferred: Deferred<Unit>? = null

    // Throws if either asset is missing or info.json does not decode into Info.
    private fun getBundleFromAssets(): Pair<String, JSBundleSource.Info> {
        val script = context.assets.open("bundle.js").bufferedReader().use { it.readText() }
        val info = defaultJson.decodeFromString<JSBundleSource.Info>(
            context.assets.open("info.json").bufferedReader().use { it.readText() }
        )
        return script to info
    }

    // A cached bundle wins; assets are used only when getBundleFromCache() returns null.
    override suspend fun mainScriptFallback(): Pair<String, JSBundleSource.Info> =
        getBundleFromCache() ?: getBundleFromAssets()

    override fun isStarted(): Boolean = jsIsolate != null

    override suspend fun start() {
        // A closed engine never bootstraps again, and an already published isolate needs no
        // bootstrap.
        if (isClosed.get() || jsIsolate != null) return
        // Concurrent callers share one running bootstrap. A finished one (its isolate since closed,
        // or failed) is not reused: the next caller bootstraps again.
        val deferred = synchronized(startLock) {
            startDeferred?.takeUnless { it.isCompleted } ?: singleThreadScope.async {
                bootstrap()
            }.also { startDeferred = it }
        }
        // Bootstrap errors other than cancellation are rethrown to the caller. Cancellation, as
        // when close() cancels the scope, is swallowed, leaving jsIsolate null.
        try {
            deferred.await()
        } catch (_: CancellationException) {
        }
    }

    private suspend fun bootstrap() {
        // The mutex makes concurrent bootstraps in different engines connect a single shared
        // sandbox.
        sandboxMutex.withLock {
            if (jsSandbox == null) {
                jsSandbox = JavaScriptSandbox.createConnectedInstanceAsync(context).await()
            }
        }
        fun createIsolate(): JavaScriptIsolate? {
            val sandbox = jsSandbox
            // Returns null when no sandbox is connected; execMainScript then passes a null status
            // to getBundleStatus.
            return sandbox?.createIsolate()?.also { isolate ->
                isolate.addOnTerminatedCallback {
                    logCritical("engine-android-terminated", "status=${it.status}: ${it.message}")
                    singleThreadScope.launch {
                        closeIsolate()
                        discardSandboxIfSame(sandbox)
                    }
                }
                // Console levels: 1 log, 2 debug, 4 info, 8 error, 16 warning
                isolate.setConsoleCallback {
                    when (it.level) {
                        1 -> Log.v("Solrivia:JS", "console.log: ${it.message}")
                        2 -> if (IS_DEBUG || it.level != 2) Log.d("Solrivia:JS", "console.debug: ${it.message}")
                        4 -> Log.i("Solrivia:JS", "console.info: ${it.message}")
                        16 -> Log.w("Solrivia:JS", "console.warn: ${it.message}")
                        8 -> Log.e("Solrivia:JS", "console.error: ${it.message}")
                        else -> Log.v("Solrivia:JS", "console: ${it.message}")
                    }
                }
            }
        }
        // Local isolate shadowing the field; the field is set only by setup(), so callers never
        // see an isolate whose bundle has not loaded.
        var jsIsolate = createIsolate()
        suspend fun execMainScript(source: String): JavaScriptEngine.Status? {
            // The bundle's own result is only printed; success is judged by the global `status`
            // read next.
            val resMain = jsIsolate?.evaluateJavaScriptAsync(source)?.await()
            println("Solrivia: JS: load bundle $resMain")
            val resStatus = jsIsolate?.evaluateJavaScriptAsync("status")?.await()
            return getBundleStatus(resStatus)
        }

        // Runs last on each success path, so isStarted() turns true only after bridge reading is
        // set up and the bundle loaded.
        fun setup(){
            readBridgeMessages()
            currentSandbox = jsSandbox
            this@AndroidJavaScriptEngine.jsIsolate = jsIsolate
        }

        // Local mode evaluates only the asset bundle and never touches the cache.
        if (localBundle) {
            val mainScript = getBundleFromAssets().first
            if (execMainScript(mainScript)?.loaded != true) error("js bundle not loaded")
            setup()
            return
        }

        val (_, info) = mainScriptFallback()
        // The fallback's version, or "0" when it has none, is what loadMainScript is asked for.
        val version = info.version ?: "0"
        val (loadedScript, loadedInfo) = loadMainScript(version)

        val status = execMainScript(loadedScript)
        if (status?.loaded == true) {
            // Only a bundle that reported loaded is cached, so a broken download never becomes the
            // next fallback.
            saveBundleToCache(loadedScript, loadedInfo)
            setup()
            return
        }

        // A fresh isolate keeps the fallback from running on globals left by the failed bundle.
        jsIsolate?.close()
        jsIsolate = createIsolate()

        val (fallbackScript, _) = mainScriptFallback()
        val fallbackStatus = execMainScript(fallbackScript)
        // This error propagates out of start() to its caller.
        if (fallbackStatus?.loaded != true) {
            logCritical("engine-android-bundle-not-loaded", fallbackStatus.toString())
            error("js bundle not loaded")
        }
        setup()
    }

    private sealed interface Attempt {
        data class Ok(val result: String) : Attempt
        data class Dead(val message: String?) : Attempt
        object Gone : Attempt
        data class Failed(val message: String?) : Attempt
    }

    private suspend fun evaluateOnce(script: String): Attempt =
        singleThreadScope.async {
            // Gone means nothing is published: never started, or cleared by a terminated callback
            // or an earlier failure.
            val isolate = jsIsolate ?: return@async Attempt.Gone
            try {
                Attempt.Ok(isolate.evaluateJavaScriptAsync(script).await())
            } catch (e: CancellationException) {
                throw e
            } catch (e: EvaluationFailedException) {
                Attempt.Failed(e.message)
            } catch (e: EvaluationResultSizeLimitExceededException) {
                Attempt.Failed(e.message)
            } catch (e: JavaScriptException) {
                // EvaluationFailedException and the size-limit exception are subclasses of
                // JavaScriptException, so they must be caught first. Only other
                // JavaScriptExceptions, such as a terminated isolate, count as Dead and trigger a
                // restart.
                Attempt.Dead(e.message)
            } catch (e: Throwable) {
                Attempt.Failed(e.message)
            }
        }.await()

    private fun closeIsolate() {
        jsIsolate?.close()
        jsIsolate = null
    }

    private suspend fun discardSandboxIfSame(dead: JavaScriptSandbox?) {
        sandboxMutex.withLock {
            // Identity check: a sandbox replaced since the failure is left open.
            if (dead != null && jsSandbox === dead) {
                runCatching { jsSandbox?.close() }
                jsSandbox = null
            }
        }
    }

    override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult {
        if (isClosed.get()) return JavaScriptEngine.EvaluateFailure("engine closed")
        if (jsIsolate == null) start()
        // Still null after start() means bootstrap was cancelled or the engine is closed.
        if (jsIsolate == null) return JavaScriptEngine.EvaluateFailure("engine not started")

        try {
            return when (val first = evaluateOnce(script)) {
                is Attempt.Ok -> JavaScriptEngine.EvaluateSuccess(first.result)
                is Attempt.Dead, Attempt.Gone -> restartAndRetry(script)
                is Attempt.Failed -> {
                    logCritical("engine-android-evaluate-failed", first.message)
                    // The isolate is dropped after any failed script, so the next call bootstraps
                    // a fresh one.
                    closeIsolate()
                    JavaScriptEngine.EvaluateFailure(first.message ?: "Exception")
                }
            }
        } catch (_: CancellationException) {
            return JavaScriptEngine.EvaluateFailure("engine closed")
        }
    }

    // Retries exactly once; a second Dead or Failed result is returned, not retried again.
    private suspend fun restartAndRetry(script: String): JavaScriptEngine.EvaluateResult {
        closeIsolate()
        discardSandboxIfSame(currentSandbox)
        start()
        if (jsIsolate == null) return JavaScriptEngine.EvaluateFailure("engine not started")

        return when (val retry = evaluateOnce(script)) {
            is Attempt.Ok -> JavaScriptEngine.EvaluateSuccess(retry.result)
            Attempt.Gone -> JavaScriptEngine.EvaluateFailure("engine not started")
            is Attempt.Dead -> {
                logCritical("engine-android-evaluate-failed", retry.message)
                closeIsolate()
                // A second dead result also drops the sandbox, so the next start() connects a new
                // one.
                discardSandboxIfSame(currentSandbox)
                JavaScriptEngine.EvaluateFailure(retry.message ?: "SandboxDeadException")
            }
            is Attempt.Failed -> {
                logCritical("engine-android-evaluate-failed", retry.message)
                closeIsolate()
                JavaScriptEngine.EvaluateFailure(retry.message ?: "Exception")
            }
        }
    }

    override fun close() {
        // compareAndSet makes close() idempotent across threads.
        if (!isClosed.compareAndSet(false, true)) return
        try {
            runCatching { super.close() }.onFailure { it.printStackTrace() }
            // Cancelling the scope first aborts pending bootstraps and evaluations before the
            // isolate is closed.
            runCatching { singleThreadScope.cancel("engine closed") }.onFailure { it.printStackTrace() }
            runCatching { jsIsolate?.close() }.onFailure { it.printStackTrace() }
            jsIsolate = null
        } finally {
            // In finally so the thread is shut down even if an earlier step throws.
            runCatching { singleThreadExecutor.shutdownNow() }.onFailure { it.printStackTrace() }
        }
    }
}
