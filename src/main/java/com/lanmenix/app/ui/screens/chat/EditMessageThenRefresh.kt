/*
 * Sends edited text for one message through the repository and, when that call returns normally,
 * reloads the chat history; otherwise it shows a snackbar. Only target's msgId is used, and every
 * UI state holder is passed straight to refreshHistory.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.MessageRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun editMessageThenRefresh(
    messageRepository: MessageRepository,
    baseUrl: String,
    chatId: String,
    target: MessageDto,
    updated: String,
    scope: CoroutineScope,
    refreshing: MutableState<Boolean>,
    listState: LazyListState,
    messages: MutableState<List<MessageDto>>,
    pendingMessages: MutableState<List<PendingOutgoingMessage>>,
    pendingAttachments: MutableState<List<PendingAttachment>>,
    error: MutableState<String?>,
    snackbar: SnackbarHostState
) {
    // Any exception from edit is caught here, so failure never reaches the caller; the inline
    // chain lets suspend calls run below.
    runCatching { messageRepository.edit(baseUrl, chatId, target.msgId, updated) }
        .onSuccess {
            // Reloading only after success means a failed edit never triggers a refresh.
            refreshHistory(
                scope,
                refreshing,
                messageRepository,
                baseUrl,
                chatId,
                listState,
                messages,
                pendingMessages,
                pendingAttachments,
                error
            )
        }
        .onFailure { snackbar.showSnackbar(it.friendlyError("edit message")) }
}
