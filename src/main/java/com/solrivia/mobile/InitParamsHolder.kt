package com.solrivia.mobile

/**
 * Process-wide holder of the init params and the SDK plugin; ad objects read it at load time.
 */
object InitParamsHolder {
    @Volatile
    var params: InitParams? = null

    @Volatile
    var sdkPlugin: SdkPlugin = SdkPlugin.Native

    /** The advertising id, once the device data service has read it. */
    @Volatile
    private var advertisingId: String? = null

    fun setIfa(ifa: String?) {
        advertisingId = ifa
    }
}

/**
 * Identifies the integration that calls the SDK (a mediation adapter or the app itself).
 */
interface SdkPlugin {
    val pluginName: String

    fun getMediationSource(): String?

    /** A plain app calling the SDK directly, without mediation. */
    object Native : SdkPlugin {
        override val pluginName: String = "native"

        override fun getMediationSource(): String? = null
    }
}
