package com.solrivia.admtest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.encodeToString

/**
 * Real implementation of [AdmTestService]: POSTs the ADM, the app details and the
 * debug flag as JSON to [endpointUrl] and parses the bid response.
 *
 * Endpoint defaults to [DEFAULT_ENDPOINT]; pass a different [endpointUrl] to target
 * another backend. All failures map to [AdmResult.Failure] so the UI shows an error
 * rather than crashing.
 */
class HttpAdmTestService(
    private val endpointUrl: String = DEFAULT_ENDPOINT,
) : AdmTestService {
    override suspend fun fetchAdm(request: AdmRequest): AdmResult =
        withContext(Dispatchers.Default) {
            // Any Throwable from encoding, the request or parsing becomes a Failure carrying its
            // message.
            runCatching<AdmResult> {
                val body =
                    admJson.encodeToString(
                        AdmServerRequest(
                            request.adm,
                            request.app,
                            request.debugMode,
                        ),
                    )
                val responseJson = httpPostJson(endpointUrl, body)
                parseBidResponse(responseJson)
            }.getOrElse { AdmResult.Failure("request failed: ${it.message}") }
        }

    companion object {
        const val DEFAULT_ENDPOINT = "https://adm-backend.example/render"
    }
}

/**
 * Backend the app's [AdmTestService] posts to; runs and tests set it to a local backend before the
 * screen starts.
 */
var admEndpoint: String = HttpAdmTestService.DEFAULT_ENDPOINT

/** The service App() renders with: [HttpAdmTestService] at [admEndpoint]. */
fun AdmTestService(): AdmTestService = HttpAdmTestService(admEndpoint)
