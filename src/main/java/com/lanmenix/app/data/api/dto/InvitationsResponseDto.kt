package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * A response without invitations decodes to an empty list; an absent message becomes null.
 */
@Serializable
data class InvitationsResponseDto(
    val status: String,
    val invitations: List<InvitationDto> = emptyList(),
    val message: String? = null,
)
