package com.solrivia.mobile.ads

import com.solrivia.mobile.js.defaultJson
import com.solrivia.mobile.js.modules.Fetch
import com.solrivia.mobile.js.modules.SharedHttpClients
import com.solrivia.mobile.logger.LogTransport
import kotlinx.serialization.json.encodeToJsonElement

/**
 * Ships log batches via the [Fetch] module as a POST with a `Content-Encoding: gzip` header.
 * Fire-and-forget: the request is handed to [Fetch] and its response is ignored.
 */
internal class FetchLogTransport(
  private val fetch: Fetch,
) : LogTransport {
  override suspend fun post(
    url: String,
    headers: Map<String, String>,
    body: String,
  ) {
    // Map plus puts the gzip header last, so it replaces any Content-Encoding already in headers.
    // All three timeouts share the value 3_000.
    val props =
      Fetch.FetchProps(
        resource =
          url,
        props =
          Fetch.FetchProps.Props(
            method = "POST",
            headers = headers + ("Content-Encoding" to "gzip"),
            body = body,
            ktor =
              Fetch.FetchProps.Ktor(
                connectTimeoutMillis = 3_000,
                requestTimeoutMillis = 3_000,
                socketTimeoutMillis = 3_000,
                pool = SharedHttpClients.POOL_LOG,
              ),
          ),
      )
    // The callback is empty, so nothing here reacts to the response or a failed request.
    fetch.fetch(defaultJson.encodeToJsonElement(props)) {}
  }
}
