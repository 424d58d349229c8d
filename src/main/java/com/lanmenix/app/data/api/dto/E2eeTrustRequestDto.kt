/*
 * Serializable request body with a single required trusted flag, sent under the JSON key trusted.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class E2eeTrustRequestDto(
    val trusted: Boolean
)
