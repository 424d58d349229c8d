/*
 * Carries one chat's notification settings as JSON; when the muted_until or mentions_only keys are
 * absent, decoding yields null and false.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class ChatNotificationPreferencesDto(
    @SerialName("chat_id") val chatId: String,
    @SerialName("muted_until") val mutedUntil: String? = null,
    @SerialName("mentions_only") val mentionsOnly: Boolean = false
)
