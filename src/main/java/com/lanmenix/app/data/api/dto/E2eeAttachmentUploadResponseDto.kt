/*
 * Decodes an attachment upload reply; only status is required, while file_id, byte_size and
 * message default to null when absent.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class E2eeAttachmentUploadResponseDto(
    val status: String,
    @SerialName("file_id") val fileId: String? = null,
    @SerialName("byte_size") val byteSize: Long? = null,
    val message: String? = null
)
