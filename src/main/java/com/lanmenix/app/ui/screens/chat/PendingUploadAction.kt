/*
 * Binds one pending attachment and the chat screen's shared state into a no-argument callback that
 * forwards everything to uploadPending. Unlike the text-send action, it also carries the file
 * repository, the file-list state and its loading flag. It also uses an attachment in-flight set
 * instead of the text one, so the upload path can update both the message history and the chat's
 * file list.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.DemoChatFileDto
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.FileRepository
import com.lanmenix.app.data.repository.MessageRepository
import kotlinx.coroutines.CoroutineScope

/**
 * Each invocation reuses the same captured item and state objects, so calling it again repeats the
 * upload call with identical inputs.
 */
internal class PendingUploadAction(
    private val item: PendingAttachment,
    private val fileInFlight: MutableState<Set<String>>,
    private val scope: CoroutineScope,
    private val pendingAttachments: MutableState<List<PendingAttachment>>,
    private val fileRepository: FileRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val refreshing: MutableState<Boolean>,
    private val messageRepository: MessageRepository,
    private val listState: LazyListState,
    private val messages: MutableState<List<MessageDto>>,
    private val pendingMessages: MutableState<List<PendingOutgoingMessage>>,
    private val error: MutableState<String?>,
    private val loadingFiles: MutableState<Boolean>,
    private val files: MutableState<List<DemoChatFileDto>>,
) : () -> Unit {
    override fun invoke() {
        // The parameter order is not the constructor order: item comes last and fileRepository
        // comes early, so any change to uploadPending's signature must be mirrored here.
        uploadPending(
            fileInFlight,
            scope,
            pendingAttachments,
            fileRepository,
            baseUrl,
            chatId,
            refreshing,
            messageRepository,
            listState,
            messages,
            pendingMessages,
            error,
            loadingFiles,
            files,
            item,
        )
    }
}
