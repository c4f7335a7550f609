// Stand-in for androidx.javascriptengine.JavaScriptSandbox: the WebView provider's JavaScript sandbox service is a
// device service this host lacks, so each isolate runs its JavaScript on Mozilla Rhino in this process.
package androidx.javascriptengine

import android.content.Context
import com.google.common.util.concurrent.Futures
import com.google.common.util.concurrent.ListenableFuture

class JavaScriptSandbox private constructor() : AutoCloseable {
    private val isolates = mutableListOf<JavaScriptIsolate>()
    private var closed = false

    fun createIsolate(): JavaScriptIsolate = synchronized(isolates) {
        check(!closed) { "sandbox closed" }
        JavaScriptIsolate(this).also { isolates += it }
    }

    internal fun remove(isolate: JavaScriptIsolate) {
        synchronized(isolates) { isolates -= isolate }
    }

    /** Closing the sandbox terminates every isolate still open in it. */
    override fun close() {
        val open = synchronized(isolates) {
            closed = true
            isolates.toList().also { isolates.clear() }
        }
        open.forEach { it.terminate(TerminationInfo(TerminationInfo.STATUS_SANDBOX_DEAD, "sandbox closed")) }
    }

    companion object {
        @JvmStatic
        fun isSupported(): Boolean = true

        @JvmStatic
        fun createConnectedInstanceAsync(context: Context): ListenableFuture<JavaScriptSandbox> =
            Futures.immediateFuture(JavaScriptSandbox())
    }
}
