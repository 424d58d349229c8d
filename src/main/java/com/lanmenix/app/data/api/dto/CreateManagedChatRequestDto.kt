/*
 * Serializable request body for creating a managed chat: only title is required, while
 * description, member_ids, member_role and members default to empty or "member".
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreateManagedChatRequestDto(
    val title: String,
    val description: String = "",
    @SerialName("member_ids")
    val memberIds: List<String> = emptyList(),
    @SerialName("member_role")
    val memberRole: String = "member",
    val members: List<ManagedInviteeRoleDto> = emptyList(),
)
