package com.solrivia.mobile.js

// Fallback engine: every script evaluates to an empty JSON object.
internal class UnsupportedJavaScriptEngine : JavaScriptEngine {
    override suspend fun evaluateJavaScript(script: String): JavaScriptEngine.EvaluateResult {
        return JavaScriptEngine.EvaluateSuccess("{}")
    }

    /**
     * Holds no resources, so closing does nothing.
     */
    override fun close() {
    }
}
