/*
 * Authenticated user record; SerialName maps snake_case JSON keys onto camelCase properties.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only userId and username are required; the other fields fall back to null when absent.
 */
@Serializable
data class AuthUserDto(
    @SerialName("user_id") val userId: String,
    val username: String,
    val department: String? = null,
    @SerialName("registration_date") val registrationDate: String? = null,
    @SerialName("registration_id") val registrationId: Int? = null
)
