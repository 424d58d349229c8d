package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One emoji on a message: how many reacted with it and whether the current user is among them.
 */
@Serializable
data class ReactionSummaryDto(
    val emoji: String,
    val count: Int = 0,
    @SerialName("reacted_by_me") val reactedByMe: Boolean = false,
)
