package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

/** The bundle's persistent key-value store; props are `{key, value}`. */
interface LocalStorage {
    fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit)
    fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit)
}

/** A key-value store that lives as long as the process; props are `{key, value}`. */
interface InAppMemoryCache {
    fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit)
    fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit)
}

/** One cache shared by every engine in the process. A null value removes the key. */
object InAppMemoryCacheCommon : InAppMemoryCache {
    private val items = ConcurrentHashMap<String, String>()
    private val coroutineScope = CoroutineScope(Dispatchers.Default + SupervisorJob())

    private fun decode(props: JsonElement?) =
        props?.let { defaultJson.decodeFromJsonElement(LocalStorageBase.Props.serializer().nullable, it) }

    override fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            decode(props)?.let { p ->
                val key = p.key ?: return@let
                if (p.value != null) items[key] = p.value else items.remove(key)
            }
            onPayload("{}")
        }
    }

    override fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            val value = decode(props)?.key?.let { items[it] }
            onPayload(if (value != null) "{ value: `${escapeForJs(value)}` }" else "{ value: null }")
        }
    }
}
