/*
 * Holds a response status and its alerts, which default to empty.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class SecurityAlertsResponseDto(
    val status: String,
    val alerts: List<SecurityAlertDto> = emptyList(),
)
