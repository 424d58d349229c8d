package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The device name and installation id go with the credentials, so the server can list the device.
 */
@Serializable
data class LoginRequestDto(
    val username: String,
    val password: String,
    @SerialName("device_name") val deviceName: String,
    @SerialName("device_installation_id") val deviceInstallationId: String,
)
