/*
 * Holds a JSON reply decoded with kotlinx.serialization: a required status plus optional ids and
 * message text.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status must be present; absent msg_id, client_message_id or message fields decode as null.
 */
@Serializable
data class ForwardMessageResponseDto(
    val status: String,
    @SerialName("msg_id") val msgId: String? = null,
    @SerialName("client_message_id") val clientMessageId: String? = null,
    val message: String? = null,
)
