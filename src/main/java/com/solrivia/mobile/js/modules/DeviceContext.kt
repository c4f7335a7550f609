/*
 * Defines the device snapshot the bundle asks for and the base service that serves it. A subclass
 * supplies getDeviceContext(), and the bridge overload encodes that result with defaultJson on an
 * IO scope and answers through onPayload, until close() cancels the scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.Serializable
import kotlinx.serialization.encodeToString

/** The device's current state; [appContext] holds app build facts as text. */
@Serializable
data class DeviceContext(
    val context: DeviceContextExt,
    val appContext: Map<String, String>
)

/**
 * A nullable field that is null is left out of the JSON, because defaultJson sets explicitNulls to
 * false; the non-null fields are always written.
 */
@Serializable
data class DeviceContextExt(
    val deviceInputLanguage: List<String>,
    val deviceDiskAvailable: Double,
    val deviceDiskSize: Double,
    val deviceMuted: Boolean,
    val batteryCharging: Boolean,
    val batteryLevel: Double?,
    val batterySaverOn: Boolean?,
    val darkMode: Boolean,
    val airplaneMode: Boolean?,
    val doNotDisturbOn: Boolean?,
    val deviceName: String?,
    val deviceTime: Long,
    val outputDeviceConnected: Boolean,
    val outputDeviceName: String?,
    val screenBrightness: Double?,
    val rootStatus: Boolean,
    val deviceTimeElapsed: Long,
    val deviceTotalRAM: Long
)

interface DeviceContextService {
    fun getDeviceContext(onPayload: suspend (String) -> Unit)
}

abstract class DeviceContextServiceBase : DeviceContextService, ClosableModule {
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    abstract fun getDeviceContext(): DeviceContext

    /**
     * Returns at once; a throw from getDeviceContext() reaches the bundle as an error payload, and
     * after close() the launched job never runs its body, so the bundle gets no answer.
     */
    override fun getDeviceContext(onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            onPayload(defaultJson.encodeToString(getDeviceContext()))
        }
    }

    override fun close() {
        coroutineScope.cancel("DeviceContextService closed")
    }
}
