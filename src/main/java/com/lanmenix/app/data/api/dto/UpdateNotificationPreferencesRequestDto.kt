package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Every field defaults to null and is then left out, so only the given preferences change.
 */
@Serializable
data class UpdateNotificationPreferencesRequestDto(
    @SerialName("notifications_enabled") val notificationsEnabled: Boolean? = null,
    @SerialName("quiet_hours_enabled") val quietHoursEnabled: Boolean? = null,
    @SerialName("quiet_hours_start") val quietHoursStart: String? = null,
    @SerialName("quiet_hours_end") val quietHoursEnd: String? = null,
    val timezone: String? = null,
)
