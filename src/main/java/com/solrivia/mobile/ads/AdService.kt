/*
 * Bridges Kotlin ad requests and ad events to a JavaScript `adService` object running in a
 * JavaScriptEngine. Every call builds a JS source string: text arguments are passed through
 * escapeForJs and wrapped in backtick template literals, and null arguments become `undefined`.
 * load is the only method here that starts the engine. It waits for SDK init, merges the caller's
 * LoadParams with privacy and custom props from InitParamsHolder, and evaluates `adService.load`.
 * It then decodes the returned JSON into a LoadResult. The other methods forward lifecycle and bid
 * notifications, and the bid notifications report only whether evaluation succeeded.
 */
package com.solrivia.mobile.ads

import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.PrivacyParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.Serializable
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString

/**
 * A null solriviaMobileInternal is accepted here, but load then fails with a "not initialized"
 * Failure before touching the engine.
 */
internal class AdService(
    private val solriviaMobileInternal: SolriviaMobileInternal?,
    private val javaScriptEngine: JavaScriptEngine
) {

    /**
     * Success always carries a LoadResult whose error is null, because load turns any non-null
     * error into Failure.
     */
    sealed class Result {
        data class Success(val loadResult: LoadResult) : Result()
        data class Failure(val error: String?) : Result()
    }

    /**
     * This is the shape actually serialized for the JS side: the LoadParams fields plus
     * privacyParams and customProps, which come from init params and not from the caller.
     */
    @Serializable
    private data class LoadPayload(
        val adSize: AdSize? = null,
        val rewarded: Boolean? = false,
        val bidFloor: Double? = null,
        val placementName: String? = null,
        val testMode: Boolean? = null,
        val testGaid: String? = null,
        val userId: String? = null,
        val age: Int? = null,
        val gender: String? = null,
        val privacyParams: PrivacyParams? = null,
        val customProps: Map<String, String>? = null,
        val bidOnly: Boolean? = null
    )

    @Serializable
    data class LoadParams(
        val adSize: AdSize? = null,
        val rewarded: Boolean? = false,
        val bidFloor: Double? = null,
        val placementName: String? = null,
        val testMode: Boolean? = null,
        val testGaid: String? = null,
        val userId: String? = null,
        val age: Int? = null,
        val gender: String? = null,
        val bidOnly: Boolean? = null,
    ) {
        companion object {
            /**
             * bidOnly is mapped so that false becomes null and only true is kept. For example,
             * from(p, size, rewarded = true) yields bidOnly = null, while passing bidOnly = true
             * yields true.
             */
            fun from(
                loadParams: com.solrivia.mobile.LoadParams,
                adSize: AdSize,
                rewarded: Boolean,
                bidOnly: Boolean = false
            ): LoadParams {
                return LoadParams(
                    adSize = adSize,
                    rewarded = rewarded,
                    bidFloor = loadParams.bidFloor,
                    placementName = loadParams.placementName,
                    testMode = loadParams.testMode,
                    testGaid = loadParams.testGaid,
                    userId = loadParams.userId,
                    age = loadParams.age,
                    gender = loadParams.gender,
                    bidOnly = if (bidOnly) true else null
                )
            }
        }
    }

    /**
     * An error field set by the JS result counts as a failure even when evaluation itself
     * succeeded.
     */
    @Serializable
    data class LoadResult(
        val responseInfo: ResponseData? = null,
        val scenes: List<Scene>? = null,
        val fallbackScene: Scene? = null,
        val error: String? = null
    )

    suspend fun load(loadParams: LoadParams = LoadParams()): Result = withContext(Dispatchers.IO) {

        try {
            // The elvis return smart-casts solriviaMobileInternal to non-null for the rest of the
            // block. awaitInit must finish before InitParamsHolder.params is read below.
            solriviaMobileInternal ?: return@withContext Result.Failure("Solrivia SDK not initialized")
            solriviaMobileInternal.awaitInit()

            // When no init params are set, privacyParams and customProps are sent as null.
            val initParams = InitParamsHolder.params

            val payload = LoadPayload(
                adSize = loadParams.adSize,
                rewarded = loadParams.rewarded,
                bidFloor = loadParams.bidFloor,
                placementName = loadParams.placementName,
                testMode = loadParams.testMode,
                testGaid = loadParams.testGaid,
                userId = loadParams.userId,
                age = loadParams.age,
                gender = loadParams.gender,
                privacyParams = initParams?.privacyParams,
                customProps = initParams?.customProps,
                bidOnly = loadParams.bidOnly
            )

            // The JSON is escaped so it can sit inside the backtick literal below, and JSON.parse
            // then rebuilds the object on the JS side.
            val paramsJson = defaultJson.encodeToString(payload).escapeForJs()

            // The engine is started before load's script is evaluated.
            javaScriptEngine.start()

            val evaluationResult = javaScriptEngine.evaluateJavaScript(
                "adService.load(JSON.parse(`$paramsJson`));"
            )

            // A decode failure on malformed JSON throws here and is caught by the Throwable
            // branch, which logs it with code 10002.
            val loadResult = when (evaluationResult) {
                is JavaScriptEngine.EvaluateSuccess ->
                    defaultJson.decodeFromString<LoadResult>(evaluationResult.result)
                is JavaScriptEngine.EvaluateFailure ->
                    LoadResult(error = evaluationResult.error)
            }

            // An EvaluateFailure also lands here, because it was wrapped into LoadResult.error
            // above.
            loadResult.error?.let { return@withContext Result.Failure(it) }

            return@withContext Result.Success(loadResult)
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (uninitialized: IllegalStateException) {
            sendLog("bid-failed", 2, "Solrivia SDK not initialized")
            return@withContext Result.Failure("Solrivia SDK not initialized")
        } catch (throwable: Throwable) {
            // A null message is logged as `undefined` but returned as "unknown error".
            val message = throwable.message
            sendLog("bid-failed", 10002, message)
            return@withContext Result.Failure(message ?: "unknown error")
        }
    }

    suspend fun onSceneError(sceneIndex: Int, error: String?) {
        // For example, a null error produces `adService.onSceneError(3, undefined)`, while
        // "timeout" produces `adService.onSceneError(3, `timeout`)`.
        val errorType = error?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        javaScriptEngine.evaluateJavaScript(
            "adService.onSceneError($sceneIndex, $errorType)"
        )
    }

    suspend fun onSceneClick(sceneIndex: Int, url: String?) {
        val escapedUrl = url?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        javaScriptEngine.evaluateJavaScript(
            "adService.onSceneClick($sceneIndex, $escapedUrl)"
        )
    }

    suspend fun onSceneElementClick(sceneIndex: Int, elementIndex: Int) {
        javaScriptEngine.evaluateJavaScript(
            "adService.onSceneElementClick($sceneIndex, $elementIndex)"
        )
    }

    suspend fun onAdLoad() {
        javaScriptEngine.evaluateJavaScript("adService.onAdLoad()")
    }

    suspend fun onAdDisplay() {
        javaScriptEngine.evaluateJavaScript("adService.onAdDisplay()")
    }

    suspend fun onAdClick() {
        javaScriptEngine.evaluateJavaScript("adService.onAdClick()")
    }

    suspend fun onAdClose() {
        javaScriptEngine.evaluateJavaScript("adService.onAdClose()")
    }

    suspend fun onAdError(error: String) {
        val escaped = error.escapeForJs()
        javaScriptEngine.evaluateJavaScript("adService.onAdError(`$escaped`)")
    }

    /**
     * The argument order in JS is winner, price, then requestId. The Double is interpolated
     * through its toString, so 1.5 becomes `1.5`.
     */
    suspend fun notifyBidLoss(
        requestId: String,
        winnerNetwork: String,
        winnerPrice: Double
    ): Boolean {
        val escapedWinner = winnerNetwork.escapeForJs()
        val escapedRequestId = requestId.escapeForJs()
        val result = javaScriptEngine.evaluateJavaScript(
            "adService.notifyBidLoss(`$escapedWinner`, $winnerPrice, `$escapedRequestId`)"
        )
        // Only evaluation success matters here; the value the JS call returns is ignored.
        return result is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun notifyBidWin(requestId: String): Boolean {
        val escapedRequestId = requestId.escapeForJs()
        val result = javaScriptEngine.evaluateJavaScript(
            "adService.notifyBidWin(`$escapedRequestId`)"
        )
        return result is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun setDisplayedBid(requestId: String): Boolean {
        val escapedRequestId = requestId.escapeForJs()
        val result = javaScriptEngine.evaluateJavaScript(
            "adService.setDisplayedBid(`$escapedRequestId`)"
        )
        return result is JavaScriptEngine.EvaluateSuccess
    }

    suspend fun releaseBid(requestId: String): Boolean {
        val escapedRequestId = requestId.escapeForJs()
        val result = javaScriptEngine.evaluateJavaScript(
            "adService.releaseBid(`$escapedRequestId`)"
        )
        return result is JavaScriptEngine.EvaluateSuccess
    }

    /**
     * This forwards to `adService.sendEvent` in a different order: message, errorCode, error,
     * detail, timestamp. For example, sendLog("bid-failed", 2, "x") evaluates
     * `adService.sendEvent(`bid-failed`, 2, `x`, undefined, undefined)`.
     */
    suspend fun sendLog(
        message: String?,
        errorCode: Int?,
        error: String?,
        timestamp: Long? = null,
        detail: String? = null
    ) {
        val tsArg = timestamp?.toString() ?: "undefined"
        val errorCodeArg = errorCode?.toString() ?: "undefined"
        val errorArg = error?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        val messageArg = message?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        val detailArg = detail?.let { "`${it.escapeForJs()}`" } ?: "undefined"
        javaScriptEngine.evaluateJavaScript(
            "adService.sendEvent($messageArg, $errorCodeArg, $errorArg, $detailArg, $tsArg)"
        )
    }

    suspend fun onDestroy() {
        // A failed teardown is printed to standard output and not thrown, so callers cannot see
        // it.
        val result = javaScriptEngine.evaluateJavaScript("adService.onDestroy()")
        if (result is JavaScriptEngine.EvaluateFailure) {
            println("Solrivia: AdService.onDestroy failed: ${result.error}")
        }
    }
}
