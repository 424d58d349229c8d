/*
 * Serializable response carrying a status string and a list of audit events.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * A payload without an events field decodes to an empty list.
 */
@Serializable
data class SecurityAuditResponseDto(
    val status: String,
    val events: List<SecurityAuditEventDto> = emptyList(),
)
