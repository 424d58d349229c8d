/*
 * Decodes a device registration reply; deviceId and message become null when the JSON omits them.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class DeviceRegistrationResponseDto(
    val status: String,
    @SerialName("device_id") val deviceId: Long? = null,
    val message: String? = null
)
