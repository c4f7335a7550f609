/*
 * Serves as the Java-facing singleton entry point: the first initialize builds one JavaScript
 * engine wired to Android-backed modules and keeps it in a SolriviaMobileInternal, and later calls
 * delegate to that instance. Callback-style methods launch on a main-dispatcher scope whose
 * SupervisorJob and crash handler keep one failed call from cancelling the rest. Before initialize
 * or after onDestroy the instance is null, so calls do nothing or return null or an empty token.
 * onDestroy cancels the scope and installs a new one, and ensureScope also replaces a cancelled
 * scope before each launch.
 */
package com.solrivia.mobile

import android.app.Application
import android.content.Context
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
import com.solrivia.mobile.interstitialads.AndroidAdDialog
import com.solrivia.mobile.js.AndroidAppDataService
import com.solrivia.mobile.js.AndroidApplication
import com.solrivia.mobile.js.AndroidDeviceContextService
import com.solrivia.mobile.js.AndroidLocalStorage
import com.solrivia.mobile.js.createJavaScriptEngine
import com.solrivia.mobile.js.JSBundleSource
import com.solrivia.mobile.js.JavaScriptModules
import com.solrivia.mobile.js.logContextFromAppData
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogSource
import kotlinx.coroutines.CoroutineExceptionHandler
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

object SolriviaMobile {
    /**
     * Prints exceptions from launched callbacks instead of passing them to the default handler.
     */
    private val crashHandler = CoroutineExceptionHandler { _, throwable ->
        throwable.printStackTrace()
    }

    /**
     * Volatile because onDestroy and ensureScope swap this field while other threads may read it.
     */
    @Volatile
    private var scope = newScope()
    /**
     * Null until the first initialize and again after onDestroy, and every delegating method
     * checks it.
     */
    private var solriviaMobileInternal: SolriviaMobileInternal? = null

    @JvmStatic
    fun getVERSION(): String {
        return SolriviaMobileInternal.VERSION
    }

    @JvmStatic
    val isInitialized: Boolean
        get() = solriviaMobileInternal?.isInitialized == true

    @JvmStatic
    fun setSdkPlugin(sdkPlugin: SdkPlugin) {
        // The holder's plugin is read when the device data service is built in initialize, so a
        // plugin set later is not the one passed to that service.
        InitParamsHolder.sdkPlugin = sdkPlugin
    }

    @JvmStatic
    fun initialize(context: Context, initParams: InitParams, callback: (InitResult) -> Unit) {
        // Runs the suspend initialize on the main dispatcher, so the callback is also invoked on
        // the main thread.
        ensureScope().launch { callback(initialize(context, initParams)) }
    }

    @JvmStatic
    suspend fun initialize(context: Context, initParams: InitParams): InitResult {
        // Lifecycle tracking is registered only when the application context is an Application,
        // and it happens before the reuse check below.
        val application = context.applicationContext as? Application
        application?.registerActivityLifecycleCallbacks(ForegroundActivityTracker)
        // Reuses an existing internal instance, so the engine is built once until onDestroy, while
        // init runs with the given params on every call.
        return (solriviaMobileInternal ?: run {
            // Shared between the JS modules, the ad dialog and the bundle loader
            val appDataService = AndroidAppDataService(context.applicationContext, InitParamsHolder)
            val webViewChannel = DefaultWebViewChannel()
            // This single Fetch serves both the JS modules and the log transport.
            val fetch = Fetch()
            val logService = FetchLogService(FetchLogTransport(fetch))
            createJavaScriptEngine(
                context = context.applicationContext,
                jsModules = JavaScriptModules(
                    fetch = fetch,
                    appDataService = appDataService,
                    deviceDataService = DeviceDataServiceModule(
                        AndroidDeviceDataService(
                            context.applicationContext,
                            InitParamsHolder.sdkPlugin,
                        ),
                    ),
                    adDialog = DefaultAdDialog(
                        AndroidAdDialog(context.applicationContext, webViewChannel),
                    ),
                    localStorage = AndroidLocalStorage(context.applicationContext),
                    deviceContextService = AndroidDeviceContextService(context.applicationContext),
                    application = AndroidApplication(context.applicationContext),
                    webViewChannel,
                    NoOpStoreKit(),
                    NoOpAdAttributionKit(),
                ),
                bundleSource = JSBundleSource(
                    context.applicationContext.cacheDir.absolutePath,
                    appDataService,
                    logService,
                ),
                logService,
                logContextFromAppData(appDataService),
            )
        }.let {
            // The same engine goes to Initialization and to the internal instance, and the field
            // is set before init runs.
            SolriviaMobileInternal(
                initialization = Initialization(it),
                paramsHolder = InitParamsHolder,
                javaScriptEngine = it,
            ).also { internal -> solriviaMobileInternal = internal }
        }).init(initParams)
    }

    @JvmStatic
    fun getFlag(key: String, callback: (String?) -> Unit) {
        // The callback receives null when the SDK is not initialized.
        ensureScope().launch { callback(solriviaMobileInternal?.getFlag(key)) }
    }

    @JvmStatic
    fun getBidToken(params: BidTokenParams, callback: (String) -> Unit) {
        ensureScope().launch {
            // An empty string stands in for the token when the SDK is not initialized.
            callback(solriviaMobileInternal?.getBidToken(params) ?: "")
        }
    }

    @JvmStatic
    suspend fun getBidToken(params: BidTokenParams): String {
        return solriviaMobileInternal?.getBidToken(params) ?: ""
    }

    @JvmStatic
    fun setPrivacyParams(params: PrivacyParams?) {
        solriviaMobileInternal?.setPrivacyParams(params)
    }

    @JvmStatic
    fun setCustomProps(props: Map<String, String>?) {
        solriviaMobileInternal?.setCustomProps(props)
    }

    @JvmStatic
    @JvmOverloads
    fun sendEvent(
        eventName: String,
        params: Map<String, Any>? = null,
        source: LogSource = LogSource.JS,
    ): Unit? {
        // Returns null when not initialized, so a dropped event can be told apart from a delivered
        // one.
        return solriviaMobileInternal?.sendEvent(eventName, params, source)
    }

    @JvmStatic
    fun onDestroy() {
        // Teardown order: release the internal instance and clear the field, then cancel pending
        // launches and start a fresh scope so later calls can launch again.
        solriviaMobileInternal?.onDestroy()
        solriviaMobileInternal = null
        scope.cancel()
        scope = newScope()
    }

    // Replaces the scope once it has been cancelled
    @Synchronized
    private fun ensureScope(): CoroutineScope {
        // For example, if the scope was cancelled, isActive is false and a new scope is made;
        // synchronization keeps two threads from each creating one.
        if (!scope.isActive) scope = newScope()
        return scope
    }

    /**
     * Each scope gets its own SupervisorJob, so cancelling the old scope leaves the new one
     * active.
     */
    private fun newScope() = CoroutineScope(
        Dispatchers.Main + CoroutineName("SolriviaMobile")
            + SupervisorJob() + crashHandler,
    )
}
