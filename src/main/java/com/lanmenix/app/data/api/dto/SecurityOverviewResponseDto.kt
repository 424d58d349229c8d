package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * A response without an overview decodes to zero counts.
 */
@Serializable
data class SecurityOverviewResponseDto(
    val status: String,
    val overview: SecurityOverviewDto = SecurityOverviewDto(),
)
