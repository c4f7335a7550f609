/*
 * Builds an interstitial ad by wiring Android services into InterstitialAdBase. The public
 * constructor creates default services from a Context. A private step adds a FetchLogService over
 * the same Fetch, and the primary constructor then creates the ad dialog, click manager, test-mode
 * helper and a JavaScript engine. One webViewChannel and one adViewController are shared by the
 * base class and the engine's modules. The base and the JavaScript modules each get their own
 * AndroidAdDialog instance, so each keeps its own loaded scenes.
 */
package com.solrivia.mobile.interstitialads

import android.content.Context
import com.solrivia.mobile.AndroidClickManager
import com.solrivia.mobile.AndroidTestModeHelper
import com.solrivia.mobile.InitParamsHolder
import com.solrivia.mobile.ads.AndroidDeviceDataService
import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.ads.FetchLogTransport
import com.solrivia.mobile.ads.NoOpAdAttributionKit
import com.solrivia.mobile.ads.NoOpStoreKit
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
import com.solrivia.mobile.js.modules.AppDataServiceBase
import com.solrivia.mobile.js.modules.DefaultAdDialog
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.logger.FetchLogService
import com.solrivia.mobile.logger.LogService

/**
 * Receives every dependency. Android-facing objects get context.applicationContext, so none of
 * them keeps the passed-in Context, which may be an Activity.
 */
class InterstitialAd private constructor(
    context: Context,
    appDataService: AppDataServiceBase,
    deviceDataService: DeviceDataService,
    webViewChannel: DefaultWebViewChannel,
    adViewController: AdViewController,
    fetch: Fetch,
    logService: LogService
) : InterstitialAdBase(
    adDialog = AndroidAdDialog(context.applicationContext, webViewChannel),
    adViewController = adViewController,
    deviceDataService = deviceDataService,
    javaScriptEngine = createInterstitialEngine(
        context = context,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        webViewChannel = webViewChannel,
        adViewController = adViewController,
        fetch = fetch,
        logService = logService
    ),
    testModeHelper = AndroidTestModeHelper(),
    clickManager = AndroidClickManager(context.applicationContext)
) {
    /**
     * Public entry point: app and device data come from the application context and
     * InitParamsHolder, with a fresh channel, controller and Fetch for each ad.
     */
    constructor(
        context: Context
    ) : this(
        context = context,
        appDataService = AndroidAppDataService(
            context = context.applicationContext,
            paramsHolder = InitParamsHolder
        ),
        deviceDataService = AndroidDeviceDataService(
            context = context.applicationContext,
            sdkPlugin = InitParamsHolder.sdkPlugin
        ),
        webViewChannel = DefaultWebViewChannel(),
        adViewController = AdViewController(),
        fetch = Fetch()
    )

    /**
     * This step exists so that one Fetch instance is both handed to the engine's modules and used
     * by the FetchLogTransport, so logs are sent through the same Fetch.
     */
    private constructor(
        context: Context,
        appDataService: AppDataServiceBase,
        deviceDataService: DeviceDataService,
        webViewChannel: DefaultWebViewChannel,
        adViewController: AdViewController,
        fetch: Fetch
    ) : this(
        context = context,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        webViewChannel = webViewChannel,
        adViewController = adViewController,
        fetch = fetch,
        logService = FetchLogService(FetchLogTransport(fetch))
    )
}

/**
 * Collects the native modules the scripts can call and creates the engine around them. The engine
 * loads its bundle through a JSBundleSource that caches under the app's cache directory.
 */
private fun createInterstitialEngine(
    context: Context,
    appDataService: AppDataServiceBase,
    deviceDataService: DeviceDataService,
    webViewChannel: DefaultWebViewChannel,
    adViewController: AdViewController,
    fetch: Fetch,
    logService: LogService
): JavaScriptEngine {
    // The ad dialog is wrapped in DefaultAdDialog for the scripts, and the device data service is
    // wrapped in DeviceDataServiceModule. StoreKit and AdAttributionKit are no-op implementations.
    val modules = JavaScriptModules(
        fetch,
        appDataService = appDataService,
        adDialog = DefaultAdDialog(
            AndroidAdDialog(context.applicationContext, webViewChannel)
        ),
        deviceDataService = DeviceDataServiceModule(deviceDataService),
        localStorage = AndroidLocalStorage(context.applicationContext),
        deviceContextService = AndroidDeviceContextService(
            context.applicationContext
        ),
        application = AndroidApplication(
            context.applicationContext
        ),
        adViewController = adViewController,
        storeKit = NoOpStoreKit(),
        adAttributionKit = NoOpAdAttributionKit(),
        webViewChannel = webViewChannel,
    )

    // The same logService serves both bundle loading and the engine. The log context is taken from
    // appDataService, so engine logs carry the app's data.
    return createJavaScriptEngine(
        context = context.applicationContext,
        jsModules = modules,
        bundleSource = JSBundleSource(
            cacheDir = context.applicationContext.cacheDir.absolutePath,
            appDataService = appDataService,
            logService = logService
        ),
        logService = logService,
        logContext = logContextFromAppData(appDataService)
    )
}
