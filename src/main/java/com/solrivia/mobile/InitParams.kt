package com.solrivia.mobile

import kotlinx.serialization.Serializable

/**
 * Parameters of [SolriviaMobile.initialize]. [key] is the publisher key; the bundle also reads it
 * as the ad server address.
 */
data class InitParams @JvmOverloads constructor(
    val key: String,
    val privacyParams: PrivacyParams? = null,
    val customProps: Map<String, String>? = null
)

/**
 * Privacy signals sent with every ad request.
 */
@Serializable
data class PrivacyParams @JvmOverloads constructor(
    val gdprApplies: Boolean? = null,
    val gdprConsent: String? = null,
    val usPrivacy: String? = null,
    val coppa: Boolean? = null
)

/**
 * Outcome of [SolriviaMobile.initialize].
 */
sealed interface InitResult

object InitSuccess : InitResult

data class InitFailure(val error: String) : InitResult
