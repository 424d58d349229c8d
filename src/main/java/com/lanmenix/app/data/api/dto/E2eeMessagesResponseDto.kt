/*
 * Models a JSON reply holding a status string, a list of E2eeMessageDto items, a sequence number
 * and an optional message.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, status must be present; missing messages, next_after_sequence or message fall
 * back to an empty list, 0 and null.
 */
@Serializable
data class E2eeMessagesResponseDto(
    val status: String,
    val messages: List<E2eeMessageDto> = emptyList(),
    @SerialName("next_after_sequence")
    val nextAfterSequence: Long = 0L,
    val message: String? = null
)
