// Stand-in for the ad server that the SDK's JavaScript bundle asks for bids (its address is InitParams.key, which
// reaches the bundle as AppData.adServer). HTTP on 127.0.0.1: POST /bid answers a bid built from the request or no
// fill (204); POST /event records what the bundle reports.
package com.solrivia.stubs.adserver

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.util.Collections
import kotlin.math.roundToLong
import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

class AdServer(private val port: Int = 0) {
    @Serializable
    data class BidRequest(
        val requestId: String,
        val placementName: String? = null,
        val width: Int = 0,
        val height: Int = 0,
        val bidFloor: Double? = null,
        val rewarded: Boolean = false,
    )

    @Serializable
    data class Bid(
        val requestId: String,
        val price: Double,
        val currency: String,
        val network: String,
        val adm: String,
        val width: Int,
        val height: Int,
        val rewarded: Boolean,
        val placementName: String?,
        val expSec: Int,
    )

    private val json = Json { ignoreUnknownKeys = true }
    private var server: HttpServer? = null

    /** Bodies posted to /bid and to /event, oldest first. */
    val bids: MutableList<String> = Collections.synchronizedList(mutableListOf())
    val events: MutableList<String> = Collections.synchronizedList(mutableListOf())

    val address: String get() = "http://127.0.0.1:${server!!.address.port}"

    fun start(): AdServer = apply {
        server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0).apply {
            createContext("/bid") { exchange -> exchange.use { answerBid(it) } }
            createContext("/event") { exchange ->
                exchange.use {
                    events += it.requestBody.readBytes().decodeToString()
                    it.sendResponseHeaders(204, -1)
                }
            }
            start()
        }
    }

    fun stop() {
        server?.stop(0)
        server = null
    }

    /** The price grows with the ad's area (a 320x50 banner bids 0.50) and doubles for a rewarded ad. */
    private fun bidFor(request: BidRequest): Bid? {
        val price = (request.width * request.height / 32_000.0 * (if (request.rewarded) 2 else 1) * 100).roundToLong() / 100.0
        if (price <= 0.0 || (request.bidFloor ?: 0.0) > price) return null
        val kind = if (request.rewarded) "Rewarded" else "Ad"
        val adm = "<html><body style=\"margin:0\"><div style=\"width:${request.width}px;height:${request.height}px\">" +
            "$kind for ${request.placementName ?: "default"} at $price USD</div></body></html>"
        return Bid(request.requestId, price, "USD", NETWORK, adm, request.width, request.height,
            request.rewarded, request.placementName, EXP_SEC)
    }

    private fun answerBid(exchange: HttpExchange) {
        val body = exchange.requestBody.readBytes().decodeToString().also { bids += it }
        val request = runCatching { json.decodeFromString<BidRequest>(body) }.getOrElse {
            exchange.sendResponseHeaders(400, -1)
            return
        }
        val bid = bidFor(request) ?: run {
            exchange.sendResponseHeaders(204, -1)
            return
        }
        val answer = json.encodeToString(Bid.serializer(), bid).encodeToByteArray()
        exchange.responseHeaders.add("Content-Type", "application/json")
        exchange.sendResponseHeaders(200, answer.size.toLong())
        exchange.responseBody.write(answer)
    }

    private companion object {
        const val NETWORK = "solrivia-stub"
        const val EXP_SEC = 300
    }
}
