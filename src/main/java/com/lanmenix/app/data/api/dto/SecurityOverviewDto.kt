package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** Security overview এর আকার (null-safe) */
@Serializable
data class SecurityOverviewDto(
    @SerialName("current_device_id")
    val currentDeviceId: String? = null,
    @SerialName("total_devices")
    val totalDevices: Int = 0,
    @SerialName("active_sessions")
    val activeSessions: Int = 0,
    @SerialName("unread_alerts")
    val unreadAlerts: Int = 0,
)
