/*
 * Serializable request body with two required string fields, written under the snake_case keys
 * target_chat_id and client_message_id.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ForwardMessageRequestDto(
    @SerialName("target_chat_id")
    val targetChatId: String,
    @SerialName("client_message_id")
    val clientMessageId: String,
)
