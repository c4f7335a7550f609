/*
 * Declares the suspending fetch contract and turns raw bid-response text into an AdmResult using
 * one shared Json configuration.
 */
package com.solrivia.admtest

import kotlinx.serialization.json.Json

interface AdmTestService {
    suspend fun fetchAdm(request: AdmRequest): AdmResult
}

val admJson = Json {
    // Unknown keys are skipped, so extra server fields don't break decoding.
    ignoreUnknownKeys = true
    isLenient = true
    encodeDefaults = true
}

/**
 * Malformed JSON, a missing first bid, or a bid without renderable content each yield a Failure,
 * and anything thrown becomes a Failure carrying its message.
 */
internal fun parseBidResponse(raw: String): AdmResult {
    return try {
        val bidResponse = admJson.decodeFromString(
            kotlinx.serialization.serializer<BidResponseLite>(),
            raw,
        )
        val bid = bidResponse.firstBid() ?: return AdmResult.Failure("bid response has no bid")
        if (!bid.hasRenderableContent()) {
            return AdmResult.Failure("bid response has no renderable content")
        }
        AdmResult.Success(bid = bid, rawResponse = raw)
    } catch (t: Throwable) {
        AdmResult.Failure("bad bid response: ${t.message}")
    }
}
