/*
 * Serializable response carrying a status, a device list and an optional message.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * When decoded, an absent devices field becomes an empty list and an absent message becomes null.
 */
@Serializable
data class E2eeDevicesResponseDto(
    val status: String,
    val devices: List<E2eeDeviceDto> = emptyList(),
    val message: String? = null
)
