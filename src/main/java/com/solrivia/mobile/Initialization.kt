package com.solrivia.mobile

import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.CancellationException
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Asks the JavaScript bundle to initialise with the publisher key. The bundle answers `{}` when it
 * accepts the key and `{"error": "..."}` when it refuses it.
 */
internal class Initialization(private val engine: JavaScriptEngine) {

    @Serializable
    data class InitParams(val key: String, val pluginName: String)

    sealed class Result {
        object Success : Result()
        data class Failure(val error: String) : Result()
    }

    suspend fun init(params: InitParams): Result = try {
        val paramsJson = defaultJson.encodeToString(InitParams.serializer(), params).escapeForJs()
        when (val result = engine.evaluateJavaScript("adService.init(JSON.parse(`$paramsJson`));")) {
            is JavaScriptEngine.EvaluateSuccess ->
                defaultJson.parseToJsonElement(result.result).jsonObject["error"]?.jsonPrimitive?.content
                    ?.let { Result.Failure(it) } ?: Result.Success
            is JavaScriptEngine.EvaluateFailure -> Result.Failure(result.error)
        }
    } catch (e: CancellationException) {
        throw e
    } catch (e: Throwable) {
        // A bundle that cannot start, or an answer that is not JSON, is a refused init.
        Result.Failure(e.message ?: "init failed")
    }
}
