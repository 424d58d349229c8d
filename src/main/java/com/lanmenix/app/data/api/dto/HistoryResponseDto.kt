/*
 * Holds a decoded history reply; missing messages or message keys decode to an empty list or null.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class HistoryResponseDto(
    val status: String,
    val messages: List<MessageDto> = emptyList(),
    val message: String? = null,
)
