package com.lanmenix.app.crypto.v1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Plaintext content JSON (before encryption).
 *
 * Base example:
 * { "type": "text", "text": "hello" }
 */
@Serializable
data class E2eeContent(
    val type: String,
    val text: String? = null,
    val attachment: E2eeAttachmentDescriptor? = null,
    @SerialName("reply_to") val replyTo: String? = null,
    @SerialName("target_message_id") val targetMessageId: String? = null,
    val reaction: String? = null,
    @SerialName("forward_from_message_id") val forwardFromMessageId: String? = null,
    @SerialName("forwarded_from_name") val forwardedFromName: String? = null,
    val pinned: Boolean? = null,
)
