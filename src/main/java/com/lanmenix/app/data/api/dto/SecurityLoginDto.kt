/*
 * Maps one login event from snake_case JSON keys: eventId, success and occurredAt are required,
 * while device, IP and failure reason become null when absent.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SecurityLoginDto(
    @SerialName("event_id") val eventId: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("ip_address") val ipAddress: String? = null,
    val success: Boolean,
    @SerialName("failure_reason") val failureReason: String? = null,
    @SerialName("occurred_at") val occurredAt: String,
)
