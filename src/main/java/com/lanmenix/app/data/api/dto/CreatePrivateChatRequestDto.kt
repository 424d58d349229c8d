/*
 * Serializable request body for opening a private chat, sending one peer's id under the key
 * peer_id.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class CreatePrivateChatRequestDto(
    @SerialName("peer_id")
    val peerId: String,
)
