/*
 * Simulates a backend round trip by pausing briefly, then wrapping the request's ADM in a one-bid
 * response priced 1.0, encoding it with admJson and parsing it back into an AdmResult.
 */
package com.solrivia.admtest

import kotlinx.coroutines.delay
import kotlinx.serialization.encodeToString

/**
 * Preview implementation of [AdmTestService]: returns the submitted ADM as a fake
 * successful bid without any network call.
 */
class FakeAdmTestService : AdmTestService {
    override suspend fun fetchAdm(request: AdmRequest): AdmResult {
        // Suspends the coroutine for 400 ms without blocking a thread.
        delay(SIMULATED_LATENCY_MS)
        val fakeResponse =
            admJson.encodeToString(
                BidResponseLite(
                    id = "fake-${request.type.name.lowercase()}",
                    bidid = "fake-bid",
                    seatbid =
                        listOf(
                            SeatBidLite(
                                bid =
                                    listOf(
                                        BidLite(
                                            id = "1",
                                            adm = request.adm,
                                            price = 1.0,
                                        )
                                    )
                            )
                        ),
                )
            )
        // Parsing the encoded JSON uses the same parseBidResponse path as HttpAdmTestService, so
        // both services produce results in the same way.
        return parseBidResponse(fakeResponse)
    }

    private companion object {
        const val SIMULATED_LATENCY_MS = 400L
    }
}
