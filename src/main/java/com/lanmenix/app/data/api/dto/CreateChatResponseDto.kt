package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

// Обёртка ответа на создание чата
@Serializable
data class CreateChatResponseDto(
    val status:  String,
    val chat:    ChatDetailsDto,
    val message: String? = null,
)
