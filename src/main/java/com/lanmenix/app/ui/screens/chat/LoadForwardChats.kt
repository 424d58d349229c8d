/*
 * Fetches every chat and keeps all of them except the current one as forwarding choices. On
 * failure the earlier list stays unchanged and a snackbar shows the error.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.ChatSummaryDto
import com.lanmenix.app.data.repository.ChatRepository

internal suspend fun loadForwardChats(
    chatRepository: ChatRepository,
    baseUrl: String,
    chatId: String,
    forwardChats: MutableState<List<ChatSummaryDto>>,
    snackbar: SnackbarHostState,
) {
    // Chats are excluded by chatId only, so only the current chat is removed.
    runCatching { chatRepository.getChats(baseUrl).filter { it.chatId != chatId } }
        .onSuccess { chats -> forwardChats.value = chats }
        .onFailure { snackbar.showSnackbar(it.friendlyError("load conversations")) }
}
