/*
 * Drives one full-screen ad through bid, render, show and teardown, all on a main-thread coroutine
 * scope. The one-step load asks the ad service for a bid, then starts rendering its scenes into
 * the dialog as a deferred job that show later awaits. The split path hands bidding to a split-bid
 * flow, and rendering comes back through startSplitRender. creativeJob, displayReported,
 * closeReported and adShowing are shared by both paths and reset whenever a new render starts.
 * destroy must come last: it cancels the render, tears down the dialog, then shuts down the
 * service and engine on a separate scope.
 */
package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.ClickManager
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.SplitBidFlow
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.modules.AdViewController
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

open class InterstitialAdBase(
    internal val adDialog: AdDialog,
    adViewController: AdViewController,
    private val deviceDataService: DeviceDataService,
    private val javaScriptEngine: JavaScriptEngine,
    private val testModeHelper: TestModeHelper,
    private val clickManager: ClickManager,
) {

    /**
     * SupervisorJob keeps one failing child coroutine from cancelling its siblings, and
     * crashHandler prints what a launch leaves uncaught; the scope is only cancelled by destroy's
     * cleanup.
     */
    internal val coroutineScope = CoroutineScope(Dispatchers.Main + CoroutineName("SolriviaInterstitialAdBase") + SupervisorJob() + crashHandler)

    /**
     * Lazy, so the service is built on first use; destroy reads it too, which builds it even if no
     * load ever ran.
     */
    internal val adService: AdService by lazy {
        AdService(SolriviaMobileInternal.instance, javaScriptEngine)
    }
    var onLoaded: (() -> Unit)? = null
    var onFailed: ((String) -> Unit)? = null
    var onDisplayed: (() -> Unit)? = null
    open var onClosed: (() -> Unit)? = null
    var onClicked: (() -> Unit)? = null

    /**
     * Render result that show awaits; null means nothing is loaded, and show then reports "not
     * loaded".
     */
    @Volatile
    private var creativeJob: Deferred<AdDialog.LoadResult>? = null

    @Volatile
    private var displayReported = false

    @Volatile
    private var closeReported = false

    // while an ad is on screen, new split-bid loads are refused
    @Volatile
    internal var adShowing = false

    /**
     * Read through the overridable isRewarded(), whose value goes into every load and bid
     * parameter set.
     */
    private var isRewarded = false

    open fun isRewarded() = isRewarded

    // Split-bid flow: bids first, renders the chosen result via startSplitRender.
    private val splitBidFlow by lazy {
        // The last argument is a guard that makes the flow refuse loads with AD_SHOWING_ERROR
        // while adShowing is true.
        SplitBidFlow<ShowDescriptor>(
            coroutineScope,
            adService,
            this::logFlowMessage,
            { isDestroyed },
            { error -> onFailed?.invoke(error) },
            this::renderSplit,
            { if (adShowing) AD_SHOWING_ERROR else null },
        )
    }

    @Volatile
    private var isDestroyed = false

    /**
     * Routes the controller's scene-switch and dismiss requests to this ad's dialog.
     */
    init {
        adViewController.onSwitch = this::switchScene
        adViewController.onDismiss = this::dismiss
    }

    internal data class ShowDescriptor(val result: AdService.Result.Success)

    // Sends a flow event, stamped with the time it happened, to the ad service log.
    internal fun flowLog(event: String, error: String? = null) {
        /**
         * The timestamp is taken before launching, so the log records when the event happened
         * rather than when it was sent.
         */
        val ts = solriviaNowMs()
        coroutineScope.launch { adService.sendLog(event, null, null, ts, error) }
    }

    /**
     * Destroys this ad object: cancels any in-flight bid/render and tears down its dialog.
     * The remaining cleanup runs on a separate scope so it outlives this ad's own scope.
     */
    fun destroy() {
        if (isDestroyed) return // idempotent: a second destroy is a no-op
        isDestroyed = true
        creativeJob?.cancel()
        creativeJob = null
        splitBidFlow.clear()
        // A throw from the dialog teardown is swallowed so the service and engine cleanup below
        // still runs.
        runCatching {
            adDialog.destroy()
        }
        // Captured into locals so the cleanup coroutine keeps them after this object's scope is
        // cancelled.
        val ownScope = coroutineScope
        val engine = javaScriptEngine
        val service = adService
        destroyScope.launch {
            // onDestroy gets at most ON_DESTROY_TIMEOUT_MS; either way, the own scope is cancelled
            // before the engine is closed.
            withTimeoutOrNull(ON_DESTROY_TIMEOUT_MS) {
                service.onDestroy()
            }
            ownScope.cancel()
            engine.close()
        }
    }

    fun load(
        loadParams: LoadParams = LoadParams(),
        callback: (InterstitialLoadResult) -> Unit
    ) {
        // The callback runs on the main thread; once destroy has cancelled the scope, it never
        // fires.
        coroutineScope.launch { callback(load(loadParams)) }
    }

    suspend fun load(
        loadParams: LoadParams = LoadParams(),
    ): InterstitialLoadResult = coroutineScope.async {
        flowLog("bid-start")
        // Drops any earlier render so a later show cannot display the previous creative.
        creativeJob?.cancel()
        creativeJob = null
        displayReported = false
        closeReported = false

        val (width, height) = deviceDataService.getScreenVirtualWidthAndHeight()
        val params = AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            AdSize(width, height),
            isRewarded()
        )
        when (val result = adService.load(params)) {
            is AdService.Result.Failure -> {
                flowLog("bid-failure", error = result.error)
                // A failure with a null error is reported as "unknown error".
                InterstitialLoadFailure(result.error ?: "unknown error")
            }

            is AdService.Result.Success -> {
                flowLog("bid-success")
                // The render is started but not awaited, so load succeeds as soon as the bid does;
                // show awaits this job.
                creativeJob = coroutineScope.async { loadDialog(result.loadResult) }
                InterstitialLoadSuccess(result.loadResult.responseInfo ?: ResponseData())

            }
        }
    }.await()

    fun bid(
        loadParams: LoadParams = LoadParams(),
        callback: (BidResult) -> Unit
    ) {
        splitBidFlow.bid(callback) { bid(loadParams) }
    }

    suspend fun bid(loadParams: LoadParams = LoadParams()): BidResult {
        val (width, height) = deviceDataService.getScreenVirtualWidthAndHeight()
        // The trailing true is the extra flag used only on this split path; each successful result
        // is wrapped in a ShowDescriptor for the later render.
        return splitBidFlow.bid(
            AdService.LoadParams.from(
                loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
                AdSize(width, height), isRewarded(), true
            )
        ) { result -> ShowDescriptor(result) }
    }

    fun load(bidResult: BidResult.Success) {
        // Gives a bid that succeeded earlier back to the split-bid flow to be rendered.
        splitBidFlow.load(bidResult)
    }

    // Starts rendering the creative of a split-bid result.
    internal fun startSplitRender(requestId: String, descriptor: ShowDescriptor) {
        creativeJob?.cancel()
        // New render = new ad instance: clear the per-ad display/close flags before the async
        // render body runs, so the previous ad's flags can't suppress this ad's reports.
        displayReported = false
        closeReported = false
        creativeJob = coroutineScope.async {
            // Errors thrown by the render are passed to renderFailure through the flow's render
            // guard.
            splitBidFlow.renderGuard(
                { error -> renderFailure(error) },
            ) {
                renderBid(requestId, descriptor)
            }
        }
    }

    // Dialog events are keyed by scene index.
    private fun buildDialogEvents(loadResult: AdService.LoadResult): AdDialog.Events = AdDialog.Events(
        { sceneIndex, elementIndex -> coroutineScope.launch { adService.onSceneElementClick(sceneIndex, elementIndex) } },
        { sceneIndex, url ->
            flowLog("click")
            // A missing index or a scene that is not a WebViewScene gives null, and the click is
            // still processed with null options.
            val scene = loadResult.scenes?.getOrNull(sceneIndex) as? WebViewScene
            clickManager.processClick(
                url,
                scene?.clickBrowser,
                scene?.aak,
                scene?.skadn,
            )
            // The publisher callback and the service report run after the click has been handed to
            // the click manager.
            coroutineScope.launch {
                onClicked?.safeToHost("onClicked") { flowLog("publisher-callback-threw", it) }
                adService.onSceneClick(sceneIndex, url)
            }
        },
        { sceneIndex, error ->
            coroutineScope.launch { adService.onSceneError(sceneIndex, error) }
        }
    )

    internal suspend fun loadDialog(result: AdService.LoadResult): AdDialog.LoadResult {
        flowLog("render-start")
        val onEvent = buildDialogEvents(result)

        // Tries the load's scenes and fallback scene; the two lambdas tell success apart and pull
        // out the failure error.
        val res = renderWithFallback(
            adService,
            result.scenes, result.fallbackScene,
            { it is AdDialog.LoadSuccess },
            { (it as? AdDialog.LoadFailure)?.error },
            { scenes -> adDialog.load(AdDialog.LoadProps(scenes), onEvent) }
        )
        if (res is AdDialog.LoadSuccess) flowLog("render-success") else flowLog(
            "render-failure",
            (res as? AdDialog.LoadFailure)?.error
        )
        // onLoaded and onAdLoad fire after the render whether it succeeded or failed.
        onLoaded?.safeToHost("onLoaded") { flowLog("publisher-callback-threw", it) }
        adService.onAdLoad()
        return res
    }

    // Reports the impression once per ad.
    internal fun reportDisplayed() {
        if (displayReported) return
        displayReported = true
        flowLog("impression")
        onDisplayed?.safeToHost("onDisplayed") { flowLog("publisher-callback-threw", it) }
        coroutineScope.launch { adService.onAdDisplay() }
    }

    // Reports the close once per ad; the ad is no longer showing either way.
    internal fun reportClosed() {
        // Cleared before the guard, so even a repeated close frees the split-bid flow to load
        // again.
        adShowing = false
        if (closeReported) return
        closeReported = true
        flowLog("close")
        onClosed?.safeToHost("onClosed") { flowLog("publisher-callback-threw", it) }
        coroutineScope.launch { adService.onAdClose() }
    }

    // A bad creative: log it, then report display and close (each only once).
    internal suspend fun reportBadCreative(reason: String) {
        CreativeLog.badCreative(adService, reason)
        // Display comes first so the close is never reported for an ad whose impression was not
        // reported.
        reportDisplayed()
        reportClosed()
    }

    fun show() {
        flowLog("show-request")
        // With no render job there is nothing to show: the failure is logged, reported to onFailed
        // and to the service, and show returns.
        val job = creativeJob ?: run {
            coroutineScope.launch {
                flowLog("render-failure", error = "not loaded")
                val notifyFailed: () -> Unit = { onFailed?.invoke("not loaded") }
                notifyFailed.safeToHost("onFailed") { flowLog("publisher-callback-threw", it) }
                adService.onAdError("not loaded")
            }
            return
        }
        // Set before launching so that split-bid loads are refused at once; reportClosed clears
        // it.
        adShowing = true
        coroutineScope.launch {
            showLoadedAd(job)
        }
    }

    // Called by the ad view controller to switch the dialog to another scene.
    private fun switchScene(sceneIndex: Int) {
        flowLog("scene-switch", sceneIndex.toString())
        adDialog.switchScene(sceneIndex)
    }

    private fun dismiss() {
        adDialog.dismiss()
    }

    companion object {
        private const val AD_SHOWING_ERROR = "Load failure: an ad is currently showing"
        private const val ON_DESTROY_TIMEOUT_MS = 2000L

        /**
         * Shared by both scopes; it only prints the stack trace, so uncaught coroutine errors do
         * not crash the process.
         */
        private val crashHandler = CoroutineExceptionHandler { _, e -> e.printStackTrace() }

        // Separate scope for cleanup after destroy(), independent of each ad's own scope.
        private val destroyScope = CoroutineScope(Dispatchers.Main + CoroutineName("SolriviaInterstitialDestroy") + SupervisorJob() + crashHandler)
    }
}
