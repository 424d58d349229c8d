package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Serializes as {"emoji": ...}.
 */
@Serializable
data class ReactionRequestDto(
    val emoji: String,
)
