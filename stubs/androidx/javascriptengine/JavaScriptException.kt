// Stand-in for the androidx.javascriptengine exceptions that AndroidJavaScriptEngine catches (see JavaScriptSandbox.kt).
package androidx.javascriptengine

/** The isolate or its sandbox is gone; evaluations in it fail with this. */
open class JavaScriptException(message: String?) : Exception(message)

/** The script threw, or its promise was rejected. */
class EvaluationFailedException(message: String?) : JavaScriptException(message)

/** The result is longer than an evaluation may return. */
class EvaluationResultSizeLimitExceededException(message: String?) : JavaScriptException(message)
