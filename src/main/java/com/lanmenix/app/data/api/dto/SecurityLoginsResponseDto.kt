package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/** The response listing the account's security logins. */
@Serializable
data class SecurityLoginsResponseDto(
    val status: String,
    val logins: List<SecurityLoginDto> = emptyList(),
)
