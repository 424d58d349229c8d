/*
 * Toggles the pin on one message. The action target is cleared at once, then a coroutine in the
 * given scope calls the repository's pin or unpin. On success, history is reloaded through
 * refreshHistory using the shared list, pending and error states; on failure, a snackbar text is
 * built from the error.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.MessageRepository

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class PinMessageAction(
    private val scope: CoroutineScope,
    private val actionTargetState: MutableState<MessageDto?>,
    private val message: MessageDto,
    private val messageRepository: MessageRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val refreshingState: MutableState<Boolean>,
    private val listState: LazyListState,
    private val messagesState: MutableState<List<MessageDto>>,
    private val pendingMessagesState: MutableState<List<PendingOutgoingMessage>>,
    private val pendingAttachmentsState: MutableState<List<PendingAttachment>>,
    private val errorState: MutableState<String?>,
    private val snackbar: SnackbarHostState
) : () -> Unit {
    override fun invoke() {
        // The action target is cleared before launching, so it is already null while the request
        // is still running.
        actionTargetState.value = null
        scope.launch {
            // runCatching keeps an exception thrown by the request inside this coroutine and
            // routes it to onFailure instead of letting it escape.
            runCatching {
                // The flag comes from the message captured at construction and is not reread:
                // isPinned true calls unpin, and false calls pin.
                if (message.isPinned) {
                    messageRepository.unpin(baseUrl, chatId, message.msgId)
                } else {
                    messageRepository.pin(baseUrl, chatId, message.msgId)
                }
            }.onSuccess {
                // The pin call's own result is discarded, and refreshHistory runs with the same
                // scope to reload the list.
                refreshHistory(
                    scope = scope,
                    refreshingState = refreshingState,
                    messageRepository = messageRepository,
                    baseUrl = baseUrl,
                    chatId = chatId,
                    listState = listState,
                    messagesState = messagesState,
                    pendingMessagesState = pendingMessagesState,
                    pendingAttachmentsState = pendingAttachmentsState,
                    errorState = errorState
                )
            }.onFailure { error ->
                snackbar.showSnackbar(message = error.friendlyError("change pin"))
            }
        }
    }
}
