/*
 * Serializable audit event whose snake_case JSON keys map to properties; device and session ids
 * may be absent or null.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SecurityAuditEventDto(
    @SerialName("event_id") val eventId: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("session_id") val sessionId: String? = null,
    @SerialName("event_type") val eventType: String,
    val severity: String,
    val title: String,
    val details: String = "",
    @SerialName("created_at") val createdAt: String,
)
