/*
 * Acts as a no-argument callback that opens its message's attachment by handing it to openFile
 * with the Android context, snackbar, file-progress state and media-viewer state. Like the
 * download callback, it leaves the action-target state untouched.
 */
package com.lanmenix.app.ui.screens.chat

import android.content.Context

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState

import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.FileRepository

import kotlinx.coroutines.CoroutineScope

internal class OpenAttachmentAction(
    private val message: MessageDto,
    private val scope: CoroutineScope,
    private val fileRepository: FileRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val context: Context,
    private val snackbar: SnackbarHostState,
    private val fileActionState: MutableState<FileActionProgress?>,
    private val mediaViewerState: MutableState<DemoViewerState?>
) : () -> Unit {
    override fun invoke() {
        // When toAttachmentOrNull yields null, openFile is never called and this callback shows no
        // message of its own.
        message.toAttachmentOrNull()?.let { attachment ->
            openFile(scope, fileRepository, baseUrl, chatId, context, snackbar, fileActionState, mediaViewerState, attachment)
        }
    }
}
