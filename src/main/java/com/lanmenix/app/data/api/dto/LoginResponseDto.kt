package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status is required; a failed sign-in carries just status and message, the rest decode as
 * null.
 */
@Serializable
data class LoginResponseDto(
    val status: String,
    @SerialName("access_token") val accessToken: String? = null,
    @SerialName("refresh_token") val refreshToken: String? = null,
    val user: AuthUserDto? = null,
    val message: String? = null,
)
