/*
 * Serializable chat member whose department and join time default to null when the input omits
 * them; user_id and joined_at map to camelCase properties.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatMemberDto(
    @SerialName("user_id") val userId: String,
    val username: String,
    val department: String? = null,
    val role: String,
    @SerialName("joined_at") val joinedAt: String? = null
)
