/*
 * Acts as a no-argument callback that converts its message with toAttachmentOrNull and, when an
 * attachment results, passes it to downloadFile along with the scope, repository, base URL, chat
 * id, snackbar and file-progress state. A message without an attachment makes the call do nothing.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.FileRepository

import kotlinx.coroutines.CoroutineScope

internal class DownloadAttachmentAction(
    private val message: MessageDto,
    private val scope: CoroutineScope,
    private val fileRepository: FileRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val snackbar: SnackbarHostState,
    private val fileActionState: MutableState<FileActionProgress?>
) : () -> Unit {
    override fun invoke() {
        message.toAttachmentOrNull()?.let { attachment ->
            downloadFile(scope, fileRepository, baseUrl, chatId, snackbar, fileActionState, attachment)
        }
    }
}
