/*
 * Serializable response holding a status, one chat's details, and an optional message that
 * defaults to null.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatDetailsResponseDto(
    val status: String,
    val chat: ChatDetailsDto,
    val message: String? = null
)
