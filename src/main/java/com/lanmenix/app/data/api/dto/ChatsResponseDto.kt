package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

// Обёртка ответа со списком чатов
@Serializable
data class ChatsResponseDto(
    val status:  String,
    val chats:   List<ChatSummaryDto> = emptyList(),
    val message: String? = null,
)
