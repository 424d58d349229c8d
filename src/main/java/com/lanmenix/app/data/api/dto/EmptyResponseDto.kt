/*
 * Serializable response body whose status and message are both optional and default to null when
 * omitted.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class EmptyResponseDto(
    val status: String? = null,
    val message: String? = null,
)
