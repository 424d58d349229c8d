package com.lanmenix.app.crypto.v1

import kotlinx.serialization.Serializable

/**
 * File-private; pairs a prekeyId with its private and public key strings.
 */
@Serializable
private data class LocalOneTimePrekey(
    val prekeyId: Int,
    val privateKey: String,
    val publicKey: String
)
