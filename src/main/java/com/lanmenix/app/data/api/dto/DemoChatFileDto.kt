package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One file uploaded to a chat; the id and name are required, absent size and type decode as 0 and
 * application/octet-stream, an absent sender or upload time as null.
 */
@Serializable
data class DemoChatFileDto(
    @SerialName("file_id") val fileId: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("mime_type") val mimeType: String = "application/octet-stream",
    @SerialName("byte_size") val byteSize: Long = 0,
    @SerialName("sender_name") val senderName: String? = null,
    @SerialName("uploaded_at") val uploadedAt: String? = null,
)
