/*
 * Decodes a reply with a status, a message list that defaults to empty, and optional text.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class PinsResponseDto(
    val status: String,
    val messages: List<MessageDto> = emptyList(),
    val message: String? = null
)
