/*
 * Forwards one message from the current chat into a chosen destination chat and reports either
 * outcome in a snackbar, naming the destination's title on success.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import com.lanmenix.app.data.api.dto.ChatSummaryDto
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.MessageRepository
import java.util.UUID

internal suspend fun forwardMessage(
    repository: MessageRepository,
    baseUrl: String,
    chatId: String,
    target: MessageDto,
    destination: ChatSummaryDto,
    snackbar: SnackbarHostState,
) {
    // A new random UUID is generated for every call, so each attempt carries a distinct id.
    runCatching { repository.forward(baseUrl, chatId, target.msgId, destination.chatId, UUID.randomUUID().toString()) }
        .onSuccess { snackbar.showSnackbar("Message forwarded to ${destination.title}") }
        .onFailure { snackbar.showSnackbar(it.friendlyError("forward message")) }
}
