package com.solrivia.mobile.js.modules

import com.solrivia.mobile.SDK_VERSION
import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/**
 * The app as the bundle sees it. [adServer] is the init key, the address the bundle asks for bids.
 */
@Serializable
data class AppData(
    val applicationVersion: String? = null,
    val applicationId: String? = null,
    val adServer: String = "",
    val sdkVersion: String = SDK_VERSION
) {
    /** The app's id, which keys the app-specific bundles in the bundle info. */
    val bundle: String
        get() = applicationId.orEmpty()
}

interface AppDataService {
    fun getAppData(onPayload: suspend (String) -> Unit)
}

abstract class AppDataServiceBase : AppDataService, ClosableModule {
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    abstract fun getAppData(): AppData

    override fun getAppData(onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            onPayload(defaultJson.encodeToString(getAppData()))
        }
    }

    override fun close() {
        coroutineScope.cancel("AppDataService closed")
    }
}
