/*
 * Holds one chat's summary as decoded from JSON by kotlinx.serialization, with snake_case keys
 * mapped onto Kotlin properties.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only chatId, title and type have no default, so JSON missing any of them fails to decode; other
 * absent keys become null, an empty description or a zero unread count.
 */
@Serializable
data class ChatSummaryDto(
    @SerialName("chat_id") val chatId: String,
    val title: String,
    val type: String,
    val role: String? = null,
    val description: String = "",
    @SerialName("avatar_updated_at") val avatarUpdatedAt: String? = null,
    @SerialName("peer_id") val peerId: String? = null,
    val participants: List<String>? = null,
    @SerialName("last_message_time") val lastMessageTime: String? = null,
    @SerialName("last_read_time") val lastReadTime: String? = null,
    // Number of unread messages in this chat.
    @SerialName("unread_count") val unreadCount: Int = 0
)
