package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/** Security logins এর response */
@Serializable
data class SecurityLoginsResponseDto(
    val status: String,
    val logins: List<SecurityLoginDto> = emptyList(),
)
