/*
 * Holds the JSON reply to a file upload, decoded by kotlinx.serialization, with SerialName mapping
 * snake_case keys to camelCase properties.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status is required; each other field falls back to null when its key is absent.
 */
@Serializable
data class DemoFileUploadResponseDto(
    val status: String,
    @SerialName("msg_id") val msgId: String? = null,
    @SerialName("file_id") val fileId: String? = null,
    @SerialName("client_message_id") val clientMessageId: String? = null,
    @SerialName("byte_size") val byteSize: Long? = null,
    val message: String? = null,
)
