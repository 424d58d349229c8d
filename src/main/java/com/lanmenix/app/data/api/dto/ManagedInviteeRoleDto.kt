package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Single (user, role) pair.
 */
@Serializable
data class ManagedInviteeRoleDto(
    @SerialName("user_id") val userId: String,
    val role: String,
)
