package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** The shape of the security overview; every field has a default, so an absent one decodes. */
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
