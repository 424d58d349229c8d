/*
 * Security alert for kotlinx.serialization whose snake_case JSON keys map to camelCase fields; a
 * missing device_id or acknowledged_at key leaves that field null.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName

@kotlinx.serialization.Serializable
data class SecurityAlertDto(
    @SerialName("alert_id") val alertId: String,
    @SerialName("device_id") val deviceId: String? = null,
    val severity: String,
    val title: String,
    val body: String,
    @SerialName("created_at") val createdAt: String,
    @SerialName("acknowledged_at") val acknowledgedAt: String? = null,
)
