/*
 * Wraps one pending outgoing message, with the chat screen's shared state holders, repository,
 * coroutine scope and identifiers, into an object that can be passed wherever a no-argument
 * callback is expected. Calling it hands all of these to sendPending.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.MessageRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Because the constructor holds MutableState references rather than their values, any change
 * sendPending makes reaches every holder of the same state objects.
 */
internal class PendingSendAction(
    private val item: PendingOutgoingMessage,
    private val textInFlight: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val pendingMessages: MutableState<List<PendingOutgoingMessage>>,
    private val messageRepository: MessageRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val refreshing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val messages: MutableState<List<MessageDto>>,
    private val pendingAttachments: MutableState<List<PendingAttachment>>,
    private val error: MutableState<String?>,
) : () -> Unit {
    override fun invoke() {
        // The argument order differs from the constructor order, with item passed last, so this
        // call must track sendPending's parameter list, not the field order above.
        sendPending(
            textInFlight,
            scope,
            pendingMessages,
            messageRepository,
            baseUrl,
            chatId,
            refreshing,
            listState,
            messages,
            pendingAttachments,
            error,
            item,
        )
    }
}
