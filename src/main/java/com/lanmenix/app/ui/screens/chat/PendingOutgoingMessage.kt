/*
 * Holds an outgoing message's text, creation time and send status, with error and reply fields
 * null unless set.
 */
package com.lanmenix.app.ui.screens.chat

import java.time.Instant

data class PendingOutgoingMessage(
    val localId: String,
    val clientMessageId: String,
    val text: String,
    val createdAt: Instant,
    val status: PendingMessageStatus,
    val errorText: String? = null,
    val replyToMessageId: String? = null,
    val replyPreview: String? = null,
)
