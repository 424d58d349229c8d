/*
 * Maps an invitation JSON object to Kotlin through kotlinx.serialization, with SerialName tying
 * snake_case keys to camelCase properties.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Decoding fails when a field without a default is absent, such as inviteId. Absent optional keys
 * become null, and absent expires_at becomes an empty string.
 */
@Serializable
data class InvitationDto(
    @SerialName("invite_id")
    val inviteId: String,
    @SerialName("chat_id")
    val chatId: String,
    val title: String,
    val type: String,
    val role: String,
    @SerialName("inviter_username")
    val inviterUsername: String,
    @SerialName("sent_at")
    val sentAt: String? = null,
    @SerialName("invitee_user_id")
    val inviteeUserId: String? = null,
    @SerialName("invitee_username")
    val inviteeUsername: String? = null,
    @SerialName("invite_type")
    val inviteType: String? = null,
    val notice: String? = null,
    @SerialName("expires_at")
    val expiresAt: String = "",
    @SerialName("join_required")
    val joinRequired: Boolean? = null
)
