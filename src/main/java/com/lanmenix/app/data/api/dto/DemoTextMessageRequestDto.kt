package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The text goes out as plaintext over TLS; a null reply_to_message_id is left out of the JSON.
 */
@Serializable
data class DemoTextMessageRequestDto(
    val plaintext: String,
    @SerialName("client_message_id") val clientMessageId: String,
    @SerialName("reply_to_message_id") val replyToMessageId: String? = null,
)
