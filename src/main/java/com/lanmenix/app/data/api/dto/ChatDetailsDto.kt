/*
 * Declares a kotlinx.serialization data class that decodes a chat's details, mapping snake_case
 * JSON keys to Kotlin properties through SerialName.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only chat_id, title and type are required, because every other property has a default, so JSON
 * that omits those keys still decodes and gets nulls, empty strings, empty lists or zero in their
 * place.
 */
@Serializable
data class ChatDetailsDto(
    @SerialName("chat_id") val chatId: String,
    val title: String,
    val type: String,
    val role: String? = null,
    val description: String = "",
    @SerialName("avatar_updated_at") val avatarUpdatedAt: String? = null,
    @SerialName("peer_id") val peerId: String? = null,
    val participants: List<String> = emptyList(),
    val members: List<ChatMemberDto> = emptyList(),
    @SerialName("last_message_time") val lastMessageTime: String? = null,
    @SerialName("last_read_time") val lastReadTime: String? = null,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("created_by_username") val createdByUsername: String = "",
    @SerialName("max_members") val maxMembers: Int = 0
)
