/*
 * Stand-in for the ADM backend that the app's HttpAdmTestService posts to (its DEFAULT_ENDPOINT):
 * serves HTTP on 127.0.0.1 at a port chosen when it starts, reads the posted markup request and
 * answers with an OpenRTB bid response built from it.
 */
package com.solrivia.stubs.admbackend

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.concurrent.CopyOnWriteArrayList
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.boolean
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonArray
import kotlinx.serialization.json.putJsonObject

/**
 * Answers each POST of `{"adm", "app", "debug_mode"}` with one bid holding the markup as `adm`;
 * markup that is itself rendering data (a JSON object with `stage_list`) is answered as
 * `ext.sdk_rendered_ad.rendering_data` instead; empty markup gets a response with no bid.
 */
class AdmBackend : AutoCloseable {
    /** Every request received, in order. */
    val received = CopyOnWriteArrayList<AdmPost>()
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    private val count = AtomicInteger()

    /** The address to post to, e.g. for `admEndpoint`. */
    val endpoint: String get() = "http://127.0.0.1:${server.address.port}/render"

    init {
        server.createContext("/") { exchange -> exchange.use { answer(it) } }
        server.start()
    }

    private fun answer(exchange: HttpExchange) {
        val (status, body) = try {
            val post = Json.parseToJsonElement(exchange.requestBody.readBytes().decodeToString()).jsonObject
            val request = AdmPost(
                adm = post["adm"]?.jsonPrimitive?.content.orEmpty(),
                app = post["app"]?.jsonPrimitive?.content.orEmpty(),
                debugMode = post["debug_mode"]?.jsonPrimitive?.boolean ?: false,
            )
            received += request
            200 to bidResponse(request, count.incrementAndGet()).toString()
        } catch (e: Exception) {
            400 to """{"error":"bad request: ${e.message?.replace("\"", "'")}"}"""
        }
        val bytes = body.encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(status, bytes.size.toLong())
        exchange.responseBody.write(bytes)
    }

    private fun bidResponse(request: AdmPost, n: Int): JsonObject = buildJsonObject {
        put("id", "adm-$n")
        if (request.adm.isBlank()) {
            putJsonArray("seatbid") {}
            return@buildJsonObject
        }
        put("bidid", "adm-$n-bid")
        val renderingData = runCatching {
            Json.parseToJsonElement(request.adm).jsonObject.takeIf { "stage_list" in it }
        }.getOrNull()
        putJsonArray("seatbid") {
            add(buildJsonObject {
                put("bid", buildJsonArray {
                    add(buildJsonObject {
                        put("id", "1")
                        put("price", 1.0)
                        if (renderingData == null) put("adm", request.adm)
                        else putJsonObject("ext") {
                            putJsonObject("sdk_rendered_ad") { put("rendering_data", renderingData.toString()) }
                        }
                    })
                })
            })
        }
    }

    override fun close() = server.stop(0)
}

/** What the app posted. */
data class AdmPost(val adm: String, val app: String, val debugMode: Boolean)
