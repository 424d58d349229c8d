package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One stored notification event; only type is required, the chat, message and time may be absent.
 */
@Serializable
data class NotificationEventDto(
    val type: String,
    @SerialName("chat_id") val chatId: String? = null,
    @SerialName("message_id") val messageId: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
)
