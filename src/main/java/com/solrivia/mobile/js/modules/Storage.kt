package com.solrivia.mobile.js.modules

import java.util.concurrent.ConcurrentHashMap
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

/**
 * One cache shared by every engine in the process; the bridge calls are answered as [LocalStorageBase]
 * answers them. A null value removes the key.
 */
object InAppMemoryCacheCommon : LocalStorageBase(), InAppMemoryCache {
    private val items = ConcurrentHashMap<String, String>()

    override suspend fun setItem(key: String, value: String?) {
        if (value != null) items[key] = value else items.remove(key)
    }

    override suspend fun getItem(key: String): String? = items[key]
}
