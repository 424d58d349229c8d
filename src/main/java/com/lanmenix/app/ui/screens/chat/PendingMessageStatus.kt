/*
 * Lists the three send states a pending outgoing message can report.
 */
package com.lanmenix.app.ui.screens.chat

enum class PendingMessageStatus {
    Sending,
    Sent,
    Failed,
}
