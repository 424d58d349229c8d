/*
 * Message search reply for kotlinx.serialization, where missing messages default to an empty list
 * and a missing message to null.
 */
package com.lanmenix.app.data.api.dto

@kotlinx.serialization.Serializable
data class SearchMessagesResponseDto(
    val status: String,
    val messages: List<MessageDto> = emptyList(),
    val message: String? = null,
)
