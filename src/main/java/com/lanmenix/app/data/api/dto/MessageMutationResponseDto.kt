package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Response envelope returned by message mutation requests.
 *
 * `msgId` and `message` are optional: they default to null so a missing
 * field deserialises cleanly.
 */
@Serializable
data class MessageMutationResponseDto(
    val status: String,
    @SerialName("msg_id") val msgId: String? = null,
    val message: String? = null,
)
