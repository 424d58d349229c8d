package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * Always serializes as {"trusted": true} or {"trusted": false}.
 */
@Serializable
data class UpdateTrustedDeviceRequestDto(
    val trusted: Boolean,
)
