/*
 * Outcome of an ad fetch: the parsed bid plus raw text, or an error message.
 */
package com.solrivia.admtest

sealed interface AdmResult {
    data class Success(val bid: BidLite, val rawResponse: String) : AdmResult
    data class Failure(val error: String) : AdmResult
}
