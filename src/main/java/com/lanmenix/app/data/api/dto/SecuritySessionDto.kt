package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only session_id and created_at are required; an absent device or last-seen time decodes as null.
 */
@Serializable
data class SecuritySessionDto(
    @SerialName("session_id") val sessionId: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("created_at") val createdAt: String,
    @SerialName("last_seen_at") val lastSeenAt: String? = null,
)
