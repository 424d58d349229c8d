package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * The stored backup as uploaded; its encrypted fields are required, so a reply without them fails
 * to decode.
 */
@Serializable
data class RecoveryBackupDownloadDto(
    val status: String,
    val ciphertext: String,
    val salt: String,
    val nonce: String,
    val iterations: Int,
    val checksum: String,
    val message: String? = null,
)
