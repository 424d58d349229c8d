package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One invitee and the role offered to them.
 */
@Serializable
data class InviteMemberRequestDto(
    @SerialName("user_id") val userId: String,
    val role: String,
)
