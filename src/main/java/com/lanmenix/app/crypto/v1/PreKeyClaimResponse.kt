package com.lanmenix.app.crypto.v1

import kotlinx.serialization.Serializable

/**
 * The claimed device's bundle with one of its one-time prekeys, which the server hands out once;
 * bundle is absent when the claim fails.
 */
@Serializable
data class PreKeyClaimResponse(
    val status: String,
    val bundle: E2eePreKeyBundle? = null,
    val message: String? = null,
)
