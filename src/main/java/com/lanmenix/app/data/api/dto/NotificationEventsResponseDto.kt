package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

/**
 * A response without events decodes to an empty list; an absent message becomes null.
 */
@Serializable
data class NotificationEventsResponseDto(
    val status: String,
    val events: List<NotificationEventDto> = emptyList(),
    val message: String? = null,
)
