package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Missing keys decode as no backup, size 0 and version 1.
 */
@Serializable
data class RecoveryBackupStatusDto(
    val status: String,
    val exists: Boolean = false,
    @SerialName("size_bytes") val sizeBytes: Long = 0,
    val version: Int = 1,
    @SerialName("updated_at") val updatedAt: String? = null,
    val message: String? = null,
)
