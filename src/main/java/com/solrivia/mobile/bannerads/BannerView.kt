package com.solrivia.mobile.bannerads

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.BidResult
import com.solrivia.mobile.SolriviaMobileInternal
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.LoadParams
import com.solrivia.mobile.ResponseData
import com.solrivia.mobile.TestModeHelper
import com.solrivia.mobile.solriviaNowMs
import com.solrivia.mobile.ads.AdService
import com.solrivia.mobile.ads.AdSize
import com.solrivia.mobile.ads.AdView
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.CreativeLog
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.ads.renderWithFallback
import com.solrivia.mobile.ads.scene.Scene
import com.solrivia.mobile.ads.scene.WebViewScene
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.interstitialads.rethrowToHost
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptEngine
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.ktx.dpToPx
import com.solrivia.mobile.logger.FetchLogService
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch

/**
 * Banner ad view.
 *
 * Usable from code (`BannerView(context)`) or from XML. Set the callbacks, then call [load], or call
 * [bid] and commit the returned [BidResult.Success] with [load].
 */
public class BannerView : FrameLayout {

    public constructor(context: Context) : super(context)
    public constructor(context: Context, attrs: AttributeSet?) : super(context, attrs)
    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr)
    public constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes)

    /**
     * Lifecycle callbacks — single-handler settable properties; the last assignment wins.
     * Exceptions thrown by a handler are logged and handed back to the host.
     */
    public var onClosed: (() -> Unit)? = null
    public var onDisplayed: (() -> Unit)? = null
    public var onClicked: (() -> Unit)? = null
    public var onFailed: ((String) -> Unit)? = null
    public var onLoaded: (() -> Unit)? = null

    /** True once [destroy] has run; makes [destroy] idempotent. */
    @Volatile
    private var isDestroyed: Boolean = false

    /** Current render job — cancelled by the next render, by [load] and by [destroy] so only the latest load renders. */
    @Volatile
    private var renderJob: Deferred<Unit>? = null

    /** BannerView-owned [CoroutineScope] on Main with the crash-logging exception handler. */
    private val coroutineScope = CoroutineScope(Dispatchers.Main + CoroutineName("SolriviaBannerView") + SupervisorJob() + crashHandler)

    /** Scene switching / dismissing callbacks coming from the JS engine. */
    private val adViewController: AdViewController = AdViewController()

    /** The banner's ad-serving pipeline, created on first use. */
    private val adService: AdService by lazy { AdService(SolriviaMobileInternal.instance, javaScriptEngine) }

    /** WebView bridge shared by the ad views, the ad dialog and the JS modules. */
    private val webViewChannel = DefaultWebViewChannel()

    /** Dialog for opening URLs from scene HTML. */
    private val adDialog = AndroidAdDialog(context.applicationContext, webViewChannel)

    /** Handles clicks on the ad views. */
    private val clickManager: AndroidClickManager = AndroidClickManager(context) { adService }

    /** Controls whether the per-ad testMode should be overridden by the global SDK testMode. */
    private val testModeHelper: TestModeHelper = AndroidTestModeHelper()

    /**
     * Load result of each scene, kept so [switchScene] can swap between the already-loaded views.
     * Built in [renderScenes].
     */
    private var sceneResults: List<AdView.LoadResult> = emptyList()

    /** The active scene's size, held so [switchScene] can re-apply the fixed banner height. */
    private var adSize: AdSize? = null

    /** Two-phase bid controller; parks the bid before render and commits it via [load]. */
    private val splitBid: BannerSplitBidController by lazy {
        // Bid failures go to the host's onFailed; a committed bid is rendered through
        // startSplitRender.
        BannerSplitBidController(adService, coroutineScope).apply {
            onFailed = { error -> this@BannerView.onFailed?.invoke(error) }
            onRender = this@BannerView::startSplitRender
        }
    }

    private val javaScriptEngine: JavaScriptEngine

    init {
        // Long-lived services get the application context, so they do not keep the view's Context
        // alive.
        val appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder)

        val localStorage = AndroidLocalStorage(context.applicationContext)

        val fetch = Fetch()
        val dialog = DefaultAdDialog(adDialog)
        val logTransport = FetchLogTransport(fetch)
        val fetchLogService = FetchLogService(logTransport)
        val javaScriptModules = JavaScriptModules(
            fetch = fetch,
            appDataService = appDataService,
            deviceDataService = DeviceDataServiceModule(AndroidDeviceDataService(context.applicationContext, InitParamsHolder.sdkPlugin)),
            adDialog = dialog,
            localStorage = localStorage,
            deviceContextService = AndroidDeviceContextService(context.applicationContext),
            adViewController = adViewController,
            application = AndroidApplication(context.applicationContext),
            webViewChannel = webViewChannel,
            storeKit = NoOpStoreKit(),
            adAttributionKit = NoOpAdAttributionKit()
        )

        val jsbundleSource = JSBundleSource(context.applicationContext.cacheDir.absolutePath, appDataService, fetchLogService)
        val engineLogContext = logContextFromAppData(appDataService)
        javaScriptEngine = createJavaScriptEngine(
            context.applicationContext,
            javaScriptModules,
            jsbundleSource,
            fetchLogService,
            engineLogContext
        )

        // Wired after the engine exists, so JS switch and dismiss requests reach this view's
        // switchScene and dismiss.
        adViewController.onSwitch = ::switchScene
        adViewController.onDismiss = ::dismiss
    }

    /** No-op. */
    public fun pause() {
    }

    /** No-op. */
    public fun resume() {
    }

    // -------------------------------------------------------------------------
    // Banner loading
    // -------------------------------------------------------------------------

    /** Common [AdService.LoadParams] builder for both [bid] overloads. */
    private fun bidLoadParams(adSize: AdSize, loadParams: LoadParams): AdService.LoadParams =
        AdService.LoadParams.from(
            loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
            adSize,
            false,
            true,
        )

    /** Two-phase bid — callback overload. Backed by [BannerSplitBidController]; the caller commits
     *  a successful bid via [load].
     */
    public fun bid(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
        callback: (BidResult) -> Unit,
    ) {
        // The per-ad testMode is passed through testModeHelper, which may override it with the
        // global SDK setting.
        splitBid.bid(bidLoadParams(adSize, loadParams), callback)
    }

    /** Two-phase bid. Suspend overload — returns the same [BidResult] the callback overload feeds
     *  into its callback.
     */
    public suspend fun bid(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
    ): BidResult = splitBid.bid(bidLoadParams(adSize, loadParams))

    /** Commits a [BidResult.Success] obtained from [bid] and starts its render. */
    public fun load(bidResult: BidResult.Success) {
        splitBid.load(bidResult)
    }

    /** Spawns the parked render; stashes the job in [renderJob] for [destroy]. */
    internal fun startSplitRender(
        requestId: String,
        descriptor: BannerSplitBidController.ShowDescriptor,
    ) {
        // New render wins; cancel any previously parked deferred render before it changes WebView state.
        renderJob?.cancel()
        // Stored in renderJob so that the next render, a plain load or destroy can cancel it.
        renderJob = coroutineScope.async {
            splitBid.renderGuard(
                { },
                { show(descriptor.adSize, descriptor.loadResult) }
            )
        }
    }

    /** Loads a banner ad and reports the result to [callback]. */
    public fun load(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams(),
        callback: (BannerLoadResult) -> Unit
    ) {
        // The callback runs on Main inside the view's scope, whatever thread calls load.
        coroutineScope.launch { callback(load(adSize, loadParams)) }
    }

    /** Loads a banner ad (suspend variant — returns a [com.solrivia.mobile.bannerads.BannerLoadResult]). */
    public suspend fun load(
        adSize: AdSize = AdSize.BANNER_320x50,
        loadParams: LoadParams = LoadParams()
    ): BannerLoadResult {
        val deferredResult = coroutineScope.async {
            // Stops an older render before the new bid, so a stale ad cannot attach its views
            // after this load.
            renderJob?.cancel()
            renderJob = null
            val loadResult = adService.load(
                AdService.LoadParams.from(
                    loadParams.copy(testMode = testModeHelper.isTestMode(loadParams.testMode)),
                    adSize,
                    false,
                )
            )
            when (loadResult) {
                is AdService.Result.Success -> {
                    flowLog("bid-success")
                    // The render runs as its own job so load returns without waiting for it, and
                    // the next load or destroy can cancel it.
                    renderJob = coroutineScope.async {
                        show(adSize, loadResult.loadResult)
                    }
                    // Success is reported once the bid succeeds; the render keeps running in
                    // renderJob, so a later render failure reaches the host through
                    // reportBadCreative rather than through this result. A missing responseInfo
                    // becomes an empty ResponseData.
                    BannerLoadSuccess(loadResult.loadResult.responseInfo ?: ResponseData())
                }

                is AdService.Result.Failure -> {
                    flowLog("bid-failure", loadResult.error)
                    BannerLoadFailure(loadResult.error ?: "unknown error")
                }
            }
        }
        // The body runs in the view's own scope on Main, so renderJob is only read and written
        // there; the caller merely suspends until the bid result is known.
        return deferredResult.await()
    }

    /**
     * Reports a bad creative, then runs the loaded / displayed / closed lifecycle for it.
     */
    private suspend fun reportBadCreative(reason: String) {
        CreativeLog.badCreative(adService, reason)
        // Each host callback is followed by its matching adService event. Cancellation is rethrown
        // so a cancelled render stops, instead of being handed to the host as a callback error.
        try {
            onLoaded?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdLoad()
        try {
            onDisplayed?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdDisplay()
        try {
            onClosed?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onClosed: ${e.message}")
            rethrowToHost(e)
        }
        adService.onAdClose()
    }

    /**
     * Build the [AdView] for one banner scene and wire its per-scene callbacks: clicks, close and
     * scene switching. Only WebView scenes reach here; [renderScenes] filters the rest.
     */
    private fun createAdView(scene: WebViewScene, sceneIndex: Int): AdView {
        val view = AdView(
            context = context,
            scene = scene,
            webViewChannel = webViewChannel,
            isInterstitial = false,
            mraidJsInterfaceProvider = { webView -> BannerMraidJsInterface(webView = webView) }
        )
        // The scene index is captured so each click is attributed to the scene that owns this
        // view.
        view.onClick = { button -> coroutineScope.launch { clickManager.click(sceneIndex, button) } }
        // Explicit close in the creative → dismiss.
        view.onCloseClick = ::dismiss
        // Link / body click inside the creative → report the tap and fire onClicked.
        view.onWebViewClick = { urlString ->
            flowLog("click")
            coroutineScope.launch {
                clickManager.sendWebViewClickToBinson(
                    sceneIndex = sceneIndex,
                    urlString = urlString,
                    scene = scene,
                )
                try {
                    onClicked?.invoke()
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                    flowLog("publisher-callback-threw", "onClicked: ${e.message}")
                    rethrowToHost(e)
                }
            }
        }
        // Multi-scene switch → swap the displayed scene.
        view.onSwitchScene = ::switchScene
        return view
    }

    /** Builds and loads one [AdView] per WebView scene and returns the **first** scene's load result.
     *  Non-WebView scenes are skipped. */
    private suspend fun renderScenes(sceneList: List<Scene>?): AdView.LoadResult {
        // A null scene list is treated as empty. Non-WebView scenes are dropped.
        val scenes = sceneList?.filterIsInstance<WebViewScene>().orEmpty()
        if (scenes.isEmpty()) {
            // Clears the previous ad's results so switchScene cannot attach a view from an earlier
            // render.
            destroySceneViews()
            return AdView.LoadFailure("scenes is empty")
        }

        // The index counts only WebView scenes, so it can differ from the scene's position in
        // sceneList. The same index is used for click reporting and switchScene.
        val loaded = scenes.mapIndexed { index: Int, scene: WebViewScene ->
            val adView = createAdView(scene, index)
            val res = adView.load()
            if (res is AdView.LoadFailure) { adView.destroy(); adService.onSceneError(index, res.error) }
            res
        }
        // The previous render's views are destroyed once this render replaces them.
        destroySceneViews()
        sceneResults = loaded
        // Safe because an empty list returned above. Only scene 0 decides the outcome; failures of
        // later scenes are reported through onSceneError and leave those scenes unusable for
        // switchScene.
        return loaded.first()
    }

    private fun destroySceneViews() {
        sceneResults.filterIsInstance<AdView.LoadSuccess>().forEach { it.view.destroy() }
        sceneResults = emptyList()
    }

    /**
     * Render the ad: create one [AdView] per scene, show the first, and fire the lifecycle — `onLoaded`
     * on success, `onDisplayed` once the view is attached. A failed render ([AdView.LoadFailure]) goes to
     * [reportBadCreative].
     */
    internal suspend fun show(adSize: AdSize, loadResult: AdService.LoadResult) {
        // Capture the active scene's height so switchScene() can re-apply it for the single fixed banner.
        this.adSize = adSize
        // Scenes and fallback are tried through renderWithFallback; the result says only whether
        // some render produced a LoadSuccess.
        val result = renderWithFallback(
            adService = adService,
            scenes = loadResult.scenes,
            fallbackScene = loadResult.fallbackScene,
            isSuccess = { it is AdView.LoadSuccess },
            errorOf = { (it as? AdView.LoadFailure)?.error },
            render = ::renderScenes
        )
        if (result !is AdView.LoadSuccess) {
            // A failed creative still runs the full loaded, displayed, closed sequence, so the
            // host sees the ad finish rather than stay pending.
            reportBadCreative((result as AdView.LoadFailure).error)
            return
        }

        // renderScenes() only builds and loads the views; attach scene 0 via switchScene(0).
        switchScene(0)
        flowLog("render-success")
        try {
            onLoaded?.invoke()
        } catch (e: CancellationException) {
            throw e
        } catch (e: Throwable) {
            flowLog("publisher-callback-threw", "onLoaded: ${e.message}")
            rethrowToHost(e)
        }
        // Load event first; the display event waits for the view to be attached.
        adService.onAdLoad()
        // onDisplayed fires once the displayed view is attached to the window — see [trackDisplay].
        trackDisplay(result.view)
    }

    /** Fires the impression: the display callbacks. */
    private fun fireDisplay() {
        flowLog("impression")
        // Launched because the attach listener cannot suspend; the callback and the display event
        // then run on Main in this view's scope.
        coroutineScope.launch {
            try {
                onDisplayed?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onDisplayed: ${e.message}")
                rethrowToHost(e)
            }
            adService.onAdDisplay()
        }
    }

    /**
     * Fires the display as soon as [view] is attached to the window: right away when it already is,
     * otherwise from an attach listener.
     */
    private fun trackDisplay(view: View) {
        // If the view is already in a window, the impression fires now. Otherwise it waits for the
        // first attach.
        if (view.isAttachedToWindow) {
            fireDisplay()
            return
        }
        view.addOnAttachStateChangeListener(object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                // Removed at once, so a later re-attach (a scene switch, the banner re-added) is no
                // second impression.
                v.removeOnAttachStateChangeListener(this)
                fireDisplay()
            }
            override fun onViewDetachedFromWindow(v: View) { /* no-op */ }
        })
    }

    /**
     * Switch between pre-loaded scenes. Shows the already-loaded scene's view; never creates or
     * reloads one. Removes the previous scene's view first (one child at a time).
     */
    internal fun switchScene(scene: Int) {
        flowLog("scene-switch", scene.toString())
        if (scene in sceneResults.indices) {
            // An out-of-range index leaves the current view in place. A scene whose load failed
            // leaves the banner empty.
            removeAllViews()
            val res = sceneResults[scene]
            if (res is AdView.LoadSuccess) {
                val activeSize = adSize
                // Height comes from the ad size in dp, e.g. 50 dp at density 2.0 gives 100 px. It
                // falls back to WRAP_CONTENT when show has not yet stored a size.
                val h = if (activeSize != null) dpToPx(activeSize.height, context).toInt() else ViewGroup.LayoutParams.WRAP_CONTENT
                addView(res.view, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, h))
            }
        }
    }

    /**
     * Dismiss — shared by the creative's close button and the JS controller's dismiss: hide the
     * banner and fire [onClosed].
     */
    internal fun dismiss() {
        flowLog("close")
        // Only the children are removed. The BannerView itself stays in the host's layout.
        coroutineScope.launch {
            removeAllViews()
            try {
                onClosed?.invoke()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                flowLog("publisher-callback-threw", "onClosed: ${e.message}")
                rethrowToHost(e)
            }
            adService.onAdClose()
        }
    }

    /** Sends a flow log event for a banner lifecycle action. */
    internal fun flowLog(event: String, detail: String? = null) {
        // The timestamp is taken at the call, not when the launched send runs, so the log records
        // when the event happened.
        val ts = solriviaNowMs()
        coroutineScope.launch { adService.sendLog(event, null, null, ts, detail) }
    }

    /**
     * Release the banner. Cancels the pending render, tears down the split-bid controller, and
     * disposes the scene views and the JS engine on [destroyScope]. Idempotent.
     */
    public fun destroy() {
        // A repeated call returns here, so splitBid.destroy and engine.close run only once.
        if (isDestroyed) return
        isDestroyed = true
        renderJob?.cancel()
        renderJob = null
        // splitBid is lazy, so destroying a banner that never called bid or load still creates the
        // controller and adService here.
        splitBid.destroy()

        // Snapshot deps on the Main thread; only the captured values travel to destroyScope.
        val mainScope = coroutineScope
        val engine = javaScriptEngine
        val service = adService
        // Collected before sceneResults is cleared; only these captured views are destroyed.
        val scenes = sceneResults.filterIsInstance<AdView.LoadSuccess>().map { res -> res.view }
        sceneResults = emptyList()

        // Teardown runs on destroyScope, which is shared by every banner and is never cancelled by
        // this view.
        destroyScope.launch { scenes.forEach { it.destroy() } }
        // Uses the captured service and scope, so the engine close does not read view fields after
        // destroy returns.
        destroyScope.launch { service.onDestroy(); mainScope.cancel(); engine.close() }
    }

    public companion object {
        /** Prints uncaught coroutine exceptions instead of crashing. */
        private val crashHandler = CoroutineExceptionHandler { _, t: Throwable -> t.printStackTrace() }

        /** Scope for the teardown work launched by [destroy], independent of the view's own scope. */
        private val destroyScope = CoroutineScope(Dispatchers.Main + CoroutineName("SolriviaBannerDestroy") + SupervisorJob() + crashHandler)

    }
}
