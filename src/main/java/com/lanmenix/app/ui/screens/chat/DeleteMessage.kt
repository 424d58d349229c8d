/*
 * Deletes one message by its id through the repository and, on success, reloads the chat history
 * through refreshHistory, passing along the screen's list, pending and error state. A failure
 * changes no state and is only shown in a snackbar.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.MessageRepository
import kotlinx.coroutines.CoroutineScope

internal suspend fun deleteMessage(
    scope: CoroutineScope,
    repository: MessageRepository,
    baseUrl: String,
    chatId: String,
    target: MessageDto,
    refreshing: MutableState<Boolean>,
    listState: LazyListState,
    messages: MutableState<List<MessageDto>>,
    pendingMessages: MutableState<List<PendingOutgoingMessage>>,
    pendingAttachments: MutableState<List<PendingAttachment>>,
    error: MutableState<String?>,
    snackbar: SnackbarHostState,
) {
    // On failure this suspends until the snackbar is dismissed, because showSnackbar is a
    // suspending call.
    runCatching { repository.delete(baseUrl, chatId, target.msgId) }
        .onSuccess { refreshHistory(scope, refreshing, repository, baseUrl, chatId, listState, messages, pendingMessages, pendingAttachments, error) }
        .onFailure { snackbar.showSnackbar(it.friendlyError("delete message")) }
}
