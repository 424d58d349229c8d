/*
 * Serializable reply with a required status string; JSON message_id maps to messageId, and missing
 * optional fields decode as null.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class E2eeSendMessageResponseDto(
    val status: String,
    @SerialName("message_id")
    val messageId: String? = null,
    val message: String? = null
)
