package com.solrivia.mobile.bannerads

import com.solrivia.mobile.ResponseData

/**
 * The answer of [BannerView.load]: success carries the bid's response data, failure its error.
 */
sealed class BannerLoadResult

data class BannerLoadSuccess(val responseData: ResponseData) : BannerLoadResult()

data class BannerLoadFailure(val error: String) : BannerLoadResult()
