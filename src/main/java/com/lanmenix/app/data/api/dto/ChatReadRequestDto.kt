/*
 * Wraps one timestamp string for JSON serialization under the key "timestamp".
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.Serializable

@Serializable
data class ChatReadRequestDto(
    val timestamp: String
)
