/*
 * Turns the bundle's switchScene and dismiss bridge calls into callbacks on the ad object. Both
 * run through bridgeLaunch on a main-thread scope, so a bad props value becomes an error payload
 * for the script instead of a crash. The scope is never cancelled here.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.JsonElement

/**
 * Passes the bundle's scene switches and dismissals to the ad object that set [onSwitch] and
 * [onDismiss]; they run on the main thread.
 */
class AdViewController {
    @Serializable
    data class SwitchSceneProps(val scene: Int)

    var onSwitch: ((Int) -> Unit)? = null
    var onDismiss: (() -> Unit)? = null

    private val coroutineScope = CoroutineScope(Dispatchers.Main + SupervisorJob())

    fun switchScene(props: JsonElement?, onPayload: suspend (String) -> Unit): Job =
        bridgeLaunch(coroutineScope, onPayload) {
            // Null props throws, and props without an integer scene fail to decode; bridgeLaunch
            // turns either into an error payload, so onSwitch never runs.
            val switchProps = defaultJson.decodeFromJsonElement(
                SwitchSceneProps.serializer(),
                props ?: throw IllegalArgumentException("props is empty"),
            )
            // With no callback set, the call still answers "{}".
            onSwitch?.invoke(switchProps.scene)
            onPayload("{}")
        }

    fun dismiss(onPayload: suspend (String) -> Unit): Job = bridgeLaunch(coroutineScope, onPayload) {
        onDismiss?.invoke()
        onPayload("{}")
    }
}
