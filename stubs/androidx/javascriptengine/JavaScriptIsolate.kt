// Stand-in for androidx.javascriptengine.JavaScriptIsolate (see JavaScriptSandbox.kt): one Rhino global scope at
// ES6 level on its own thread; a script whose value is a Promise answers once the promise settles.
package androidx.javascriptengine

import androidx.core.util.Consumer
import com.google.common.util.concurrent.ListenableFuture
import com.google.common.util.concurrent.MoreExecutors
import com.google.common.util.concurrent.SettableFuture
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.Executors
import org.mozilla.javascript.Context
import org.mozilla.javascript.LambdaFunction
import org.mozilla.javascript.NativePromise
import org.mozilla.javascript.ScriptableObject
import org.mozilla.javascript.Undefined

class JavaScriptIsolate internal constructor(private val sandbox: JavaScriptSandbox) : AutoCloseable {
    private val executor = Executors.newSingleThreadExecutor { Thread(it, "JavaScriptIsolate").apply { isDaemon = true } }
    private lateinit var cx: Context
    private lateinit var scope: ScriptableObject
    private val pending = mutableSetOf<SettableFuture<String>>()
    private val terminatedCallbacks = CopyOnWriteArrayList<Consumer<TerminationInfo>>()
    @Volatile private var consoleCallback: JavaScriptConsoleCallback? = null
    @Volatile private var closed = false
    @Volatile private var terminated: TerminationInfo? = null

    init {
        executor.execute {
            cx = Context.enter().apply {
                languageVersion = Context.VERSION_ES6
                optimizationLevel = -1
            }
            scope = cx.initStandardObjects()
            val console = cx.newObject(scope)
            mapOf("log" to 1, "debug" to 2, "info" to 4, "error" to 8, "warn" to 16).forEach { (name, level) ->
                ScriptableObject.putProperty(console, name, LambdaFunction(scope, name, 0) { _, _, _, args ->
                    consoleCallback?.onConsoleMessage(
                        JavaScriptConsoleCallback.ConsoleMessage(level, args.joinToString(" ") { Context.toString(it) })
                    )
                    Undefined.instance
                })
            }
            ScriptableObject.putProperty(scope, "console", console)
        }
    }

    fun evaluateJavaScriptAsync(code: String): ListenableFuture<String> {
        check(!closed) { "isolate closed" }
        val future = SettableFuture.create<String>()
        terminated?.let {
            // An isolate that was terminated fails the evaluation here with a plain
            // JavaScriptException, whereas androidx reports termination with its
            // IsolateTerminatedException subclass.
            future.setException(JavaScriptException("isolate terminated: ${it.message}"))
            return future
        }
        synchronized(pending) { pending += future }
        future.addListener({ synchronized(pending) { pending -= future } }, MoreExecutors.directExecutor())
        executor.execute {
            try {
                settle(future, cx.evaluateString(scope, code, "script", 1, null))
                cx.processMicrotasks()
            } catch (e: Exception) {
                future.setException(EvaluationFailedException(e.message))
            }
        }
        return future
    }

    private fun settle(future: SettableFuture<String>, value: Any?) {
        if (value is NativePromise) {
            ScriptableObject.callMethod(cx, value, "then", arrayOf(
                LambdaFunction(scope, 1) { _, _, _, args -> settle(future, args.getOrNull(0)); Undefined.instance },
                LambdaFunction(scope, 1) { _, _, _, args ->
                    future.setException(EvaluationFailedException(Context.toString(args.getOrNull(0))))
                    Undefined.instance
                },
            ))
            return
        }
        val text = Context.toString(value)
        // The limit here is counted in characters of the result string, whereas androidx sets its
        // limit in bytes through IsolateStartupParameters.setMaxEvaluationReturnSizeBytes.
        if (text.length > MAX_RESULT_LENGTH) {
            future.setException(EvaluationResultSizeLimitExceededException("result of ${text.length} chars"))
        } else {
            future.set(text)
        }
    }

    fun setConsoleCallback(callback: JavaScriptConsoleCallback) {
        consoleCallback = callback
    }

    fun addOnTerminatedCallback(callback: Consumer<TerminationInfo>) {
        terminatedCallbacks += callback
    }

    internal fun terminate(info: TerminationInfo) {
        if (closed || terminated != null) return
        terminated = info
        release(JavaScriptException("isolate terminated: ${info.message}"))
        terminatedCallbacks.forEach { it.accept(info) }
    }

    override fun close() {
        if (closed) return
        closed = true
        sandbox.remove(this)
        // Evaluations still pending when the isolate is closed fail with a plain
        // JavaScriptException, not the IsolateTerminatedException that androidx uses.
        release(JavaScriptException("isolate closed"))
    }

    // Fails what is still waiting and leaves the Rhino context on its thread.
    private fun release(error: JavaScriptException) {
        synchronized(pending) { pending.toList() }.forEach { it.setException(error) }
        runCatching {
            executor.execute { Context.exit() }
            executor.shutdown()
        }
    }

    private companion object {
        const val MAX_RESULT_LENGTH = 20 * 1024 * 1024
    }
}
