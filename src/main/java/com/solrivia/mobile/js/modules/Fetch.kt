/*
 * Runs HTTP requests described by JSON on a background coroutine scope and passes each result to a
 * callback as a JavaScript object-literal string. fetch decodes the description, picks either a
 * named shared client or the module's own client, and applies optional timeouts, headers and a
 * body. It then formats status, status text, URL and body into backtick-quoted fields. Failures
 * other than cancellation reach the same callback as an error literal. close cancels the scope and
 * closes the module's own client.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.escapeForJs
import io.ktor.client.HttpClient
import io.ktor.client.plugins.timeout
import io.ktor.client.request.headers
import io.ktor.client.request.request
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.client.statement.readRawBytes
import io.ktor.http.HttpMethod
import io.ktor.util.decodeBase64Bytes
import io.ktor.util.encodeBase64
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.serialization.Serializable
import kotlinx.serialization.builtins.nullable
import kotlinx.serialization.json.JsonElement

/**
 * The SupervisorJob keeps one failing fetch from cancelling the other fetches launched in the same
 * scope.
 */
class Fetch(
    private val coroutineScope: CoroutineScope = CoroutineScope(Dispatchers.IO + CoroutineName("SolriviaFetch") + SupervisorJob()),
    private val httpClient: HttpClient = HttpClient {
        SharedHttpClients.applyConfig(this)
    }
) : ClosableModule {
    @Serializable
    data class FetchProps(
        val resource: String? = null,
        val props: Props
    ) {
        @Serializable
        data class Props(
            val method: String = "GET",
            val headers: Map<String, String> = emptyMap(),
            val body: String? = null,
            val binary: Boolean = false,
            val ktor: Ktor? = null
        )
        @Serializable
        data class Ktor(
            val connectTimeoutMillis: Long? = null,
            val requestTimeoutMillis: Long? = null,
            val socketTimeoutMillis: Long? = null,
            val pool: String? = null
        )
    }

    // Returns the launched Job, so a caller can cancel a single request without closing the
    // module.
    fun fetch(
        props: JsonElement?,
        onPayload: suspend (String) -> Unit
    ): Job = coroutineScope.launch {
        try {
            // A null element, or one that decodes to null, leaves p null, so the request falls
            // back to an empty resource with GET, no headers and no body.
            val p = props?.let {
                defaultJson.decodeFromJsonElement(FetchProps.serializer().nullable, it)
            }
            val resource = p?.resource ?: ""
            val method = p?.props?.method ?: "GET"
            val headers = p?.props?.headers ?: emptyMap()
            val body = p?.props?.body
            val ktor = p?.props?.ktor
            val binary = p?.props?.binary ?: false

            // A named pool selects a shared client; otherwise this module's own client is used
            val httpClient = ktor?.pool?.let { SharedHttpClients.get(it) } ?: this@Fetch.httpClient

            // The map lookup matches the key "Content-Encoding" exactly, so gzip compression
            // applies only when the header has that spelling.
            val isGzipRequest = headers["Content-Encoding"]?.equals("gzip", ignoreCase = true) ?: false

            val response = httpClient.request(resource) {
                if (ktor != null) {
                    // Timeouts are set only when a ktor block is present.
                    timeout {
                        connectTimeoutMillis = ktor.connectTimeoutMillis
                        requestTimeoutMillis = ktor.requestTimeoutMillis
                        socketTimeoutMillis = ktor.socketTimeoutMillis
                    }
                }
                this.method = HttpMethod.parse(method)
                headers {
                    headers.forEach { (k, v) -> append(k, v) }
                }
                if(body != null) {
                    // With binary set, the body is read as base64 and decoded to raw bytes;
                    // otherwise the string is sent as UTF-8 bytes.
                    val bytes = body.let { if(binary) it.decodeBase64Bytes() else it.encodeToByteArray() }
                    this.setBody(if(isGzipRequest) gzip(bytes) else bytes)
                }
            }

            // The binary flag also shapes the response. Raw bytes come back as base64, which
            // contains no backtick, backslash or dollar sign. Text bodies are escaped before they
            // go inside a backtick literal.
            val responseBody: String = if(binary) response.readRawBytes().encodeBase64()
                else response.bodyAsText().escapeForJs()

            // For example, a 200 reply gives
            // {status:200,statusText:`OK`,url:`<resource>`,body:`<body>`}.
            val fetchResponse =
                "{status:${response.status.value},statusText:`${response.status.description.escapeForJs()}`,url:`${resource.escapeForJs()}`,body:`${responseBody}`}"

            onPayload(fetchResponse)
        } catch (e: CancellationException) {
            throw e
        } catch (t: Throwable) {
            // If the exception has no message, its class's simple name is used, and the literal
            // "error" is the final fallback.
            onPayload("{ error: `${(t.message ?: t::class.simpleName ?: "error").escapeForJs()}` }")
        }
}
    override fun close() {
        // Cancelling first stops running fetches before this module's own client is closed.
        // Clients taken from a shared pool are not closed here.
        coroutineScope.cancel("Fetch closed")
        httpClient.close()
    }
}
