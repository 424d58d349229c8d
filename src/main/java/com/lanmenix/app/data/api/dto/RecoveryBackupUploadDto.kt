/*
 * Serializes an encrypted recovery backup for upload, with backupId sent as backup_id in JSON and
 * version defaulting to 1 when not passed.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class RecoveryBackupUploadDto(
    @SerialName("backup_id")
    val backupId: String,
    val ciphertext: String,
    val salt: String,
    val nonce: String,
    val iterations: Int,
    val version: Int = 1,
    val checksum: String
)
