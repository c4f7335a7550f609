// Stand-in for androidx.javascriptengine's console and termination types (see JavaScriptSandbox.kt).
package androidx.javascriptengine

fun interface JavaScriptConsoleCallback {
    fun onConsoleMessage(message: ConsoleMessage)

    /** [level]: 1 log, 2 debug, 4 info, 8 error, 16 warning. */
    class ConsoleMessage(val level: Int, val message: String)
}

class TerminationInfo(val status: Int, val message: String?) {
    companion object {
        const val STATUS_SANDBOX_DEAD = 1
    }
}
