/*
 * Serializes a chat's notification settings update to JSON with snake_case keys; both fields are
 * optional and default to null.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UpdateChatNotificationPreferencesRequestDto(
    @SerialName("muted_until")
    val mutedUntil: String? = null,
    @SerialName("mentions_only")
    val mentionsOnly: Boolean? = null,
)
