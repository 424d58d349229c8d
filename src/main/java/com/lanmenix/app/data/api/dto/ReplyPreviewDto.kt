/*
 * Holds a preview of the message a reply refers to, mapped from snake_case JSON keys; a missing
 * text_preview or is_deleted decodes as empty text and false.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ReplyPreviewDto(
    @SerialName("msg_id") val msgId: String,
    @SerialName("sender_name") val senderName: String,
    @SerialName("text_preview") val textPreview: String = "",
    @SerialName("is_deleted") val isDeleted: Boolean = false
)
