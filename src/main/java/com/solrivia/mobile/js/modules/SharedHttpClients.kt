/*
 * Keeps one lazily built Ktor HttpClient per pool key, created by a swappable factory under a
 * mutex so that concurrent callers share one instance. The default factory sets up gzip decoding,
 * full logging in debug builds only, and one timeout value for request, connect and socket. warmUp
 * sends a background HEAD request through a pooled client. Test hooks swap the factory and
 * timeout, and reset the pool.
 */
package com.solrivia.mobile.js.modules

import com.solrivia.mobile.IS_DEBUG
import io.ktor.client.HttpClient
import io.ktor.client.plugins.HttpTimeout
import io.ktor.client.plugins.compression.ContentEncoding
import io.ktor.client.plugins.logging.LogLevel
import io.ktor.client.plugins.logging.Logger
import io.ktor.client.plugins.logging.Logging
import io.ktor.client.plugins.logging.SIMPLE
import io.ktor.client.HttpClientConfig
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.url
import io.ktor.client.statement.HttpStatement
import io.ktor.http.HttpMethod
import kotlinx.coroutines.CoroutineName
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

internal object SharedHttpClients {
    private val mutex = Mutex()
    private val clients = mutableMapOf<String, HttpClient>()

    private var factory: () -> HttpClient = ::defaultClient

    const val DEFAULT_TIMEOUT_MS = 60_000L
    const val ORTB_WARMUP_URL = "https://ortb.adserver.example/"
    const val POOL_LOG = "log"
    const val POOL_ORTB = "ortb"

    private var defaultTimeoutMillis: Long = DEFAULT_TIMEOUT_MS

    private val warmUpScope = CoroutineScope(Dispatchers.IO + CoroutineName("SharedHttpClientsWarmUp") + SupervisorJob())

    /**
     * The factory runs while the mutex is held, so two first calls for the same key never both
     * build a client.
     */
    suspend fun get(poolKey: String): HttpClient = mutex.withLock {
        clients.getOrPut(poolKey) { factory() }
    }

    /**
     * Sends a HEAD request to [url] with the client of [poolKey], ignoring any failure.
     */
    fun warmUp(poolKey: String, url: String) {
        warmUpScope.launch {
            // runCatching catches failures from both client creation and the request, so the
            // launched coroutine ends quietly and warmUp returns without waiting.
            runCatching {
                val client = get(poolKey)
                HttpStatement(
                    builder = HttpRequestBuilder().apply {
                        url(url)
                        method = HttpMethod.Head
                    },
                    client = client,
                ).execute()
            }
        }
    }

    private fun defaultClient(): HttpClient = HttpClient { applyConfig(this) }

    fun applyConfig(config: HttpClientConfig<*>) {
        config.install(ContentEncoding) {
            gzip()
        }
        if (IS_DEBUG) {
            config.install(Logging) {
                logger = Logger.SIMPLE
                level = LogLevel.ALL
            }
        }
        config.install(HttpTimeout) {
            // The timeout is read when a client is built, so a later setDefaultTimeoutForTest
            // changes only clients created after it, not ones already pooled.
            requestTimeoutMillis = defaultTimeoutMillis
            connectTimeoutMillis = defaultTimeoutMillis
            socketTimeoutMillis = defaultTimeoutMillis
        }
    }

    internal fun setFactoryForTest(f: () -> HttpClient) {
        factory = f
    }

    internal fun setDefaultTimeoutForTest(ms: Long) {
        defaultTimeoutMillis = ms
    }

    internal suspend fun resetForTest() = mutex.withLock {
        // Each pooled client is closed before the map is cleared, and the next get builds a fresh
        // client from the restored default factory.
        clients.values.forEach { it.close() }
        clients.clear()
        factory = { defaultClient() }
        defaultTimeoutMillis = DEFAULT_TIMEOUT_MS
    }
}
