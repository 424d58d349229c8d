package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so all four are always sent.
 */
@Serializable
data class DeviceRegistrationRequestDto(
    @SerialName("fcm_token") val fcmToken: String,
    val platform: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("app_version") val appVersion: String,
)
