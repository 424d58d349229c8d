/*
 * Holds a JSON reply that lists chat files, decoded by kotlinx.serialization.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * A missing files key decodes to an empty list instead of null.
 */
@Serializable
data class DemoFilesResponseDto(
    val status: String,
    val files: List<DemoChatFileDto> = emptyList(),
    val message: String? = null,
)
