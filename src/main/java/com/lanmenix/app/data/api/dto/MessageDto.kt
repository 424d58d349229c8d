package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One message of a server-readable chat. Only msg_id, sender_id and timestamp are required; the
 * text comes as text_preview or as the ciphertext envelope, and the file fields are set only on a
 * message that carries an attachment.
 */
@Serializable
data class MessageDto(
    @SerialName("msg_id") val msgId: String,
    @SerialName("sender_id") val senderId: String,
    @SerialName("sender_name") val senderName: String = "",
    val ciphertext: String? = null,
    @SerialName("text_preview") val textPreview: String? = null,
    @SerialName("client_message_id") val clientMessageId: String? = null,
    val timestamp: String,
    @SerialName("edited_at") val editedAt: String? = null,
    @SerialName("is_deleted") val isDeleted: Boolean = false,
    @SerialName("is_pinned") val isPinned: Boolean = false,
    @SerialName("reply_preview") val replyPreview: ReplyPreviewDto? = null,
    @SerialName("forward_preview") val forwardPreview: ForwardPreviewDto? = null,
    val mentions: List<MentionDto> = emptyList(),
    val reactions: List<ReactionSummaryDto> = emptyList(),
    @SerialName("delivery_status") val deliveryStatus: DeliveryStatusDto = DeliveryStatusDto(),
    @SerialName("file_id") val fileId: String? = null,
    @SerialName("file_name") val fileName: String? = null,
    @SerialName("mime_type") val mimeType: String? = null,
    @SerialName("byte_size") val byteSize: Long? = null,
)
