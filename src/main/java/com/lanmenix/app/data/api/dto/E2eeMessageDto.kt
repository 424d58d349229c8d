package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One relayed message as this device sees it: envelope_json is the envelope addressed to this
 * device, null when none was; an absent sender name decodes as empty and created_at as null.
 */
@Serializable
data class E2eeMessageDto(
    @SerialName("message_id") val messageId: String,
    @SerialName("chat_id") val chatId: String,
    @SerialName("sender_user_id") val senderUserId: String,
    @SerialName("sender_username") val senderUsername: String = "",
    @SerialName("sender_device_id") val senderDeviceId: String,
    @SerialName("client_message_id") val clientMessageId: String,
    @SerialName("envelope_json") val envelopeJson: String? = null,
    @SerialName("created_at") val createdAt: String? = null,
    val sequence: Long,
)
