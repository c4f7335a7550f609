/*
 * Turns JSON props from a JavaScript bridge into calls on two abstract suspend storage methods
 * that subclasses implement. Each bridge call runs through bridgeLaunch on one shared IO scope,
 * decodes optional key/value props, and replies through onPayload with a JavaScript object literal
 * string. close cancels that shared scope.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

abstract class LocalStorageBase : LocalStorage, ClosableModule {
    @Serializable
    data class Props(
        val key: String? = "",
        val value: String? = ""
    )

    /**
     * With a SupervisorJob, one failed request does not cancel the scope or the other requests
     * running in it.
     */
    private val coroutineScope = CoroutineScope(
        Dispatchers.IO + CoroutineName("SolriviaLocalStorage") + SupervisorJob()
    )

    override fun setItem(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            val parsedProps = props?.let {
                defaultJson.decodeFromJsonElement(Props.serializer().nullable, it)
            }

            // A missing or null key skips the write, but the caller still gets the empty-object
            // reply.
            if (parsedProps?.key != null) {
                setItem(parsedProps.key, parsedProps.value)
            }

            onPayload("{}")
        }
    }

    override fun getItem(props: JsonElement?, onPayload: suspend (String) -> Unit) {
        bridgeLaunch(coroutineScope, onPayload) {
            val parsedProps = props?.let {
                defaultJson.decodeFromJsonElement(Props.serializer().nullable, it)
            }

            val value = parsedProps?.key?.let { getItem(it) }

            if (value != null) {
                // The value goes through escapeForJs before it is placed inside the backtick
                // template literal.
                onPayload("{ value: `${escapeForJs(value)}` }")
            } else {
                // A missing key, a null props element and a key with no stored value all produce
                // this same reply.
                onPayload("{ value: null }")
            }
        }
    }

    override fun close() {
        coroutineScope.cancel("LocalStorage closed")
    }

    abstract suspend fun setItem(key: String, value: String?)
    abstract suspend fun getItem(key: String): String?
}
