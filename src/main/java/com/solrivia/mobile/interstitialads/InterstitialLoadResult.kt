package com.solrivia.mobile.interstitialads

import com.solrivia.mobile.ResponseData

/**
 * The answer of [InterstitialAdBase.load]: success carries the bid's response data, failure its
 * error.
 */
sealed class InterstitialLoadResult

data class InterstitialLoadSuccess(val responseData: ResponseData) : InterstitialLoadResult()

data class InterstitialLoadFailure(val error: String) : InterstitialLoadResult()
