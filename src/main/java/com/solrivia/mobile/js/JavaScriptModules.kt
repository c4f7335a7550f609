/*
 * Routes named method calls from JavaScript to the native module that handles them, and closes
 * those modules afterwards. callMethod matches the method string and hands the raw JSON props and
 * the onPayload callback to a module, which answers through onPayload; some modules also receive
 * evaluateJavaScript to run script back in the page. StoreKit and AdAttributionKit calls go
 * through bridgeCall, which decodes their "parameters" object and replies with "{}" or a JSON
 * error on the main dispatcher. Names that match no branch get an error payload.
 */
package com.solrivia.mobile.js

import com.solrivia.mobile.ads.scene.BidExtAak
import com.solrivia.mobile.ads.scene.BidExtSkadn
import com.solrivia.mobile.js.modules.AdAttributionKit
import com.solrivia.mobile.js.modules.AdDialogModule
import com.solrivia.mobile.js.modules.AdViewController
import com.solrivia.mobile.js.modules.AppDataService
import com.solrivia.mobile.js.modules.Application
import com.solrivia.mobile.js.modules.ClosableModule
import com.solrivia.mobile.js.modules.DefaultWebViewChannel
import com.solrivia.mobile.js.modules.DeviceContextService
import com.solrivia.mobile.js.modules.DeviceDataServiceModule
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.js.modules.InAppMemoryCache
import com.solrivia.mobile.js.modules.InAppMemoryCacheCommon
import com.solrivia.mobile.js.modules.LocalStorage
import com.solrivia.mobile.js.modules.SetTimeout
import com.solrivia.mobile.js.modules.StoreKit
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.decodeFromJsonElement
import kotlinx.serialization.json.jsonObject

/**
 * setTimeout and fetch default to new instances, and inAppMemoryCache defaults to the single
 * InAppMemoryCacheCommon value, so every instance built without a cache uses that same one;
 * adViewController may be null.
 */
class JavaScriptModules(
    private val setTimeout: SetTimeout = SetTimeout(),
    private val fetch: Fetch = Fetch(),
    private val inAppMemoryCache: InAppMemoryCache = InAppMemoryCacheCommon,
    private val appDataService: AppDataService,
    private val deviceDataService: DeviceDataServiceModule,
    private val adDialog: AdDialogModule,
    private val localStorage: LocalStorage,
    private val deviceContextService: DeviceContextService,
    private val adViewController: AdViewController?=null,
    private val application: Application,
    private val webViewChannel: DefaultWebViewChannel,
    private val storeKit: StoreKit,
    private val adAttributionKit: AdAttributionKit
) {
    /**
     * Builds the bridge with a fresh SetTimeout and the default in-memory cache; adViewController
     * stays optional.
     */
    constructor(
        fetch: Fetch,
        appDataService: AppDataService,
        deviceDataService: DeviceDataServiceModule,
        adDialog: AdDialogModule,
        localStorage: LocalStorage,
        deviceContextService: DeviceContextService,
        adViewController: AdViewController? = null,
        application: Application,
        webViewChannel: DefaultWebViewChannel,
        storeKit: StoreKit,
        adAttributionKit: AdAttributionKit
    ) : this(
        setTimeout = SetTimeout(),
        fetch = fetch,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        adDialog = adDialog,
        localStorage = localStorage,
        deviceContextService = deviceContextService,
        adViewController = adViewController,
        application = application,
        webViewChannel = webViewChannel,
        storeKit = storeKit,
        adAttributionKit = adAttributionKit
    )

    /**
     * Variant without an ad view controller: with it null, the two adViewController methods call
     * nothing and no payload is sent for them.
     */
    constructor(
        fetch: Fetch,
        appDataService: AppDataService,
        deviceDataService: DeviceDataServiceModule,
        adDialog: AdDialogModule,
        localStorage: LocalStorage,
        deviceContextService: DeviceContextService,
        application: Application,
        webViewChannel: DefaultWebViewChannel,
        storeKit: StoreKit,
        adAttributionKit: AdAttributionKit
    ) : this(
        fetch = fetch,
        appDataService = appDataService,
        deviceDataService = deviceDataService,
        adDialog = adDialog,
        localStorage = localStorage,
        deviceContextService = deviceContextService,
        adViewController = null,
        application = application,
        webViewChannel = webViewChannel,
        storeKit = storeKit,
        adAttributionKit = adAttributionKit
    )

    /**
     * Reads the "parameters" field of the props object and decodes it into T, e.g. {"parameters":
     * {...}} yields a T, while null props, a missing field or {"parameters": null} throw
     * IllegalArgumentException; a props value that is not a JSON object also fails in jsonObject.
     */
    private inline fun <reified T> decodeParams(jsonElement: JsonElement?): T {
        return jsonElement?.jsonObject?.get("parameters")?.let {
            defaultJson.decodeFromJsonElement<T?>(it)
        } ?: throw IllegalArgumentException("params is empty or invalid")
    }

    /**
     * Every branch replies through onPayload rather than a return value; most modules get props
     * unparsed and read it themselves, while the storeKit and adAttributionKit branches decode it
     * here before the call.
     */
    suspend fun callMethod(
        method: String?,
        props: JsonElement?,
        onPayload: suspend (response: String) -> Unit,
        evaluateJavaScript: suspend (script: String) -> Unit
    ) = when (method) {
        "setTimeout" -> setTimeout.setTimeout(props, onPayload)
        "fetch" -> fetch.fetch(props, onPayload)
        "inAppMemoryCache.getItem" -> inAppMemoryCache.getItem(props, onPayload)
        "inAppMemoryCache.setItem" -> inAppMemoryCache.setItem(props, onPayload)
        "appDataService.getAppData" -> appDataService.getAppData(onPayload)
        "deviceDataService.getDeviceData" -> deviceDataService.getDeviceData(onPayload)
        "adDialog.switchScene" -> adDialog.switchScene(props, onPayload)
        "adDialog.load" -> adDialog.load(props, onPayload, evaluateJavaScript)
        "adDialog.show" -> adDialog.show(props, onPayload, evaluateJavaScript)
        "adDialog.dismiss" -> adDialog.dismiss(onPayload)
        "localStorage.getItem" -> localStorage.getItem(props, onPayload)
        "localStorage.setItem" -> localStorage.setItem(props, onPayload)
        "deviceContextService.getDeviceContext" -> deviceContextService.getDeviceContext(onPayload)
        "adViewController.switchScene" ->adViewController?.switchScene(props, onPayload)
        "adViewController.dismiss" ->adViewController?.dismiss(onPayload)
        "application.openUrl" -> application.openUrl(props, onPayload)
        "webViewChannel.subscribe" -> webViewChannel.subscribe(onPayload, evaluateJavaScript)
        "webViewChannel.sendCommand" -> webViewChannel.sendCommand(props, onPayload)
        "storeKit.showProductPage" -> bridgeCall(onPayload) {
            // Decoding runs inside bridgeCall's try block, so malformed parameters come back as an
            // error payload instead of escaping from callMethod.
            storeKit.showProductPage(decodeParams<BidExtSkadn>(props))
        }
        "storeKit.dismissProductPage" -> bridgeCall(onPayload) {
            storeKit.dismissProductPage()
        }
        "storeKit.trackImpression" -> bridgeCall(onPayload) {
            storeKit.trackImpression(decodeParams<BidExtSkadn>(props))
        }
        "storeKit.showOverlay" -> bridgeCall(onPayload) {
            storeKit.showOverlay(decodeParams<BidExtSkadn>(props))
        }
        "storeKit.dismissOverlay" -> bridgeCall(onPayload) {
            storeKit.dismissOverlay()
        }
        "adAttributionKit.beginView" -> bridgeCall(onPayload) {
            adAttributionKit.beginView(decodeParams<BidExtAak>(props))
        }
        "adAttributionKit.handleTap" -> bridgeCall(onPayload) {
            adAttributionKit.handleTap(decodeParams<BidExtAak>(props))
        }
        "adAttributionKit.endView" -> bridgeCall(onPayload) {
            adAttributionKit.endView()
        }


        else -> withContext(Dispatchers.Main.immediate) {
            // This reply is a JavaScript object literal with a template string, not the strict
            // JSON bridgeCall sends; method "foo" gives { error: `method 'foo' is not found` },
            // and a null method is printed as null.
            onPayload("{ error: `method '$method' is not found` }")
        }
    }

    // Runs the action on the main thread and answers with "{}" or an error payload.
    private suspend fun bridgeCall(
        onPayload: suspend (String) -> Unit,
        action: () -> Unit
    ) {
        try {
            // The action and the success reply share one main-thread context; Main.immediate runs
            // them without a re-dispatch when the caller is already on the main thread.
            withContext(Dispatchers.Main.immediate) {
                action()
                onPayload("{}")
            }
        } catch (e: Exception) {
            // Cancellation is rethrown so the coroutine still stops, instead of the cancellation
            // being reported to JavaScript as an error.
            if (e is CancellationException) throw e
            e.printStackTrace()
            // Encoded as a JSON string (quotes, backslashes and newlines escaped), e.g. bad "id"
            // becomes "bad \"id\"".
            val msg = JsonPrimitive(e.message ?: "unknown error")
            // The error reply also runs on the main thread.
            withContext(Dispatchers.Main.immediate) {
                onPayload("""{"error": $msg}""")
            }
        }
    }

    // Closes every module; a failure in one does not stop the others.
    fun close() {
        // setTimeout, fetch, deviceDataService and webViewChannel are closed directly; the next
        // four are closed only when they implement ClosableModule. inAppMemoryCache,
        // adViewController, application, storeKit and adAttributionKit are not in this list.
        listOf<() -> Unit>(
            setTimeout::close,
            fetch::close,
            deviceDataService::close,
            webViewChannel::close,
            { (appDataService as? ClosableModule)?.close() },
            { (adDialog as? ClosableModule)?.close() },
            { (localStorage as? ClosableModule)?.close() },
            { (deviceContextService as? ClosableModule)?.close() },
        ).forEach {
            // runCatching catches any Throwable, so a failing close is only printed and the
            // remaining modules are still closed.
            runCatching { it() }.onFailure { it.printStackTrace() }
        }
    }
}
