package com.lanmenix.app.crypto.v1

import kotlinx.serialization.Serializable

/**
 * Pairs a prekeyId with its private and public key strings.
 */
@Serializable
internal data class LocalOneTimePrekey(
    val prekeyId: Int,
    val privateKey: String,
    val publicKey: String
)
