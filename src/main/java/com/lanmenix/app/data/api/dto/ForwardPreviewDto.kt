package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The server's preview of a forwarded message.
 */
@Serializable
data class ForwardPreviewDto(
    @SerialName("msg_id") val msgId: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("chat_title") val chatTitle: String,
    @SerialName("sender_name") val senderName: String,
    @SerialName("text_preview") val textPreview: String = "",
)
