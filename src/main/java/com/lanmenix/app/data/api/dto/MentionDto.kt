package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One @-mention: the mentioned user's id and username.
 */
@Serializable
data class MentionDto(
    @SerialName("user_id") val userId: String,
    val username: String,
)
