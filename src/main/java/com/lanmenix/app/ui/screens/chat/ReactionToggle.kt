/*
 * Turns a tap on one reaction of one message into an add or remove call on the server, then
 * reloads the chat history. The message, chat and state holders are fixed at construction, and
 * only the reaction varies per call.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.api.dto.ReactionSummaryDto
import com.lanmenix.app.data.repository.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class ReactionToggle(
    private val scope: CoroutineScope,
    private val messageRepository: MessageRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val message: MessageDto,
    private val refreshing: MutableState<Boolean>,
    private val listState: LazyListState,
    private val messages: MutableState<List<MessageDto>>,
    private val pendingMessages: MutableState<List<PendingOutgoingMessage>>,
    private val pendingAttachments: MutableState<List<PendingAttachment>>,
    private val error: MutableState<String?>,
    private val snackbar: SnackbarHostState,
) : (ReactionSummaryDto) -> Unit {
    /**
     * The choice follows reactedByMe as it was in the summary passed in: if true, the reaction is
     * removed, and if false, it is added. In both cases the call uses this message's msgId and the
     * reaction's emoji.
     */
    override fun invoke(reaction: ReactionSummaryDto) {
        // The work runs in a launched coroutine, so invoke returns at once, and a failure ends in
        // the snackbar instead of reaching the caller.
        scope.launch {
            runCatching {
                if (reaction.reactedByMe) {
                    messageRepository.removeReaction(baseUrl, chatId, message.msgId, reaction.emoji)
                } else {
                    messageRepository.addReaction(baseUrl, chatId, message.msgId, reaction.emoji)
                }
            }
                .onSuccess {
                    // After a change, the whole history is reloaded instead of patching counts
                    // locally, so the shown reactions come from the server.
                    refreshHistory(scope, refreshing, messageRepository, baseUrl, chatId, listState, messages, pendingMessages, pendingAttachments, error)
                }
                .onFailure { snackbar.showSnackbar(it.friendlyError("change reaction")) }
        }
    }
}
