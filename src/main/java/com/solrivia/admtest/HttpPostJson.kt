package com.solrivia.admtest

import io.ktor.client.HttpClient
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType

/**
 * A single shared Ktor [HttpClient] for every outbound request this app makes, created on first
 * use so the client (and its engine) is reused across requests.
 */
private val httpClient: HttpClient by lazy { HttpClient() }

/**
 * POST to [url] with [jsonBody] as application/json and return the response body as text
 * (regardless of status code — the caller parses or inspects it).
 *
 * Throws on network/timeout failures.
 */
internal suspend fun httpPostJson(url: String, jsonBody: String): String =
    httpClient.post(url) {
        // Set the JSON content type explicitly. Without it, a String body is sent as plain text.
        contentType(ContentType.Application.Json)
        setBody(jsonBody)
    }.bodyAsText()
