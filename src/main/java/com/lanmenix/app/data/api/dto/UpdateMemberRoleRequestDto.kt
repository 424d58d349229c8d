/*
 * Serializes a member role change to JSON; role is required and has no default.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class UpdateMemberRoleRequestDto(
    val role: String,
)
