package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * A response without sessions decodes to an empty list.
 */
@Serializable
data class SecuritySessionsResponseDto(
    val status: String,
    val sessions: List<SecuritySessionDto> = emptyList(),
)
