/*
 * Serves the bundle's device data request on an IO scope: getDeviceData() reads deviceDataService,
 * encodes the result with defaultJson and answers through onPayload. bridgeLaunch turns failures
 * into error payloads, and close() cancels the running and later calls.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.ads.DeviceDataService
import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.encodeToString

/** Answers the bundle's device data requests from [deviceDataService]. */
class DeviceDataServiceModule(
    private val deviceDataService: DeviceDataService
) : ClosableModule {
    private val coroutineScope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    fun getDeviceData(onPayload: suspend (String) -> Unit): Job = bridgeLaunch(coroutineScope, onPayload) {
        onPayload(defaultJson.encodeToString(deviceDataService.getDeviceData()))
    }

    override fun close() {
        coroutineScope.cancel("DeviceDataService closed")
    }
}
