/*
 * Serializes an outgoing chat message to JSON, mapping both id properties to snake_case keys while
 * ciphertext keeps its own name.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SendMessageRequestDto(
    @SerialName("chat_id") val chatId: String,
    val ciphertext: String,
    @SerialName("client_message_id") val clientMessageId: String,
)
