/*
 * Decoded devices reply; a missing devices key yields an empty list.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SecurityDevicesResponseDto(
    val status: String,
    val devices: List<SecurityDeviceDto> = emptyList(),
)
