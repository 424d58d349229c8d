/*
 * Lists the three states a pending attachment's upload can be in.
 */
package com.lanmenix.app.ui.screens.chat

enum class PendingAttachmentStatus {
    Uploading,
    Sent,
    Failed,
}
