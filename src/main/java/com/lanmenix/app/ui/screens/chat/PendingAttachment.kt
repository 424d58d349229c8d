/*
 * Tracks a staged attachment for a client message, starting by default as Uploading at zero
 * progress with no error text.
 */
package com.lanmenix.app.ui.screens.chat

import com.lanmenix.app.data.files.StagedAttachment

data class PendingAttachment(
    val localId: String,
    val clientMessageId: String,
    val attachment: StagedAttachment,
    val progress: Float = 0f,
    val status: PendingAttachmentStatus = PendingAttachmentStatus.Uploading,
    val errorText: String? = null,
)
