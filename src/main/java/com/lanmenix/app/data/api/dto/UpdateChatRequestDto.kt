/*
 * Serializes a chat's title and description update to JSON; both default to null.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateChatRequestDto(
    val title: String? = null,
    val description: String? = null,
)
