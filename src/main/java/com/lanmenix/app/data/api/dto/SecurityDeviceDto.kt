/*
 * Holds one device record decoded by kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Keys with defaults may be missing from the JSON; a missing key without one, such as device_id or
 * first_seen_at, makes decoding fail. Timestamps stay unparsed strings.
 */
@Serializable
data class SecurityDeviceDto(
    @SerialName("device_id") val deviceId: String,
    @SerialName("install_id") val installId: String,
    @SerialName("device_name") val deviceName: String,
    val platform: String,
    @SerialName("app_version") val appVersion: String? = null,
    val trusted: Boolean = false,
    @SerialName("first_seen_at") val firstSeenAt: String,
    @SerialName("last_seen_at") val lastSeenAt: String,
    @SerialName("last_ip") val lastIp: String? = null,
    @SerialName("active_session_count") val activeSessionCount: Int = 0,
    @SerialName("is_current") val isCurrent: Boolean = false,
)
