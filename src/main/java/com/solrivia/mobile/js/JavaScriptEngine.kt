/*
 * Declares a script-engine contract: an optional start, evaluation that yields either a success or
 * a failure string, and close, plus serializable status holders whose fields all default to null.
 */
package com.solrivia.mobile.js

import kotlinx.serialization.Serializable

public interface JavaScriptEngine {
    /**
     * The no-op start and an isStarted that returns true fit engines needing no setup.
     */
    public suspend fun start() {}

    public fun isStarted(): Boolean = true

    public suspend fun evaluateJavaScript(script: String): EvaluateResult

    public fun close()

    public sealed class EvaluateResult

    public data class EvaluateSuccess(val result: String) : EvaluateResult()

    public data class EvaluateFailure(val error: String) : EvaluateResult()

    @Serializable
    public data class Status(
        val loaded: Boolean? = null,
        val version: String? = null,
        val minSdkVersion: MinSdk? = null
    )

    @Serializable
    public data class MinSdk(
        val android: String? = null,
        val ios: String? = null
    )
}
