/*
 * Holds the network and file actions of the server-readable chat screen as plain functions over
 * the screen's MutableState holders. They cover reloading history, sending queued text, uploading
 * staged files, and listing, downloading and opening files, plus capture files and small composer
 * icons. Each action launches in the given scope and writes status changes back into those
 * holders. On success it calls refreshHistory, so the server history replaces local pending
 * entries whose clientMessageId has arrived. The in-flight sets keyed by localId turn a second
 * send or upload of the same item into a no-op until the first finishes. Failures become one-line
 * text through friendlyError.
 */
package com.lanmenix.app.ui.screens.chat

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.MediaStore
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Send
import androidx.compose.material.icons.outlined.AttachFile
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material3.Icon
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.core.content.FileProvider
import com.lanmenix.app.data.api.dto.DemoChatFileDto
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.files.AttachmentPolicy
import com.lanmenix.app.data.repository.FileRepository
import com.lanmenix.app.data.repository.MessageRepository
import com.lanmenix.app.i18n.AppLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixTextSecondary
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch

/** Reloads the history; pending entries that it now holds are dropped, and the list scrolls to the end. */
internal fun refreshHistory(
    scope: CoroutineScope,
    refreshingState: MutableState<Boolean>,
    messageRepository: MessageRepository,
    baseUrl: String,
    chatId: String,
    listState: LazyListState,
    messagesState: MutableState<List<MessageDto>>,
    pendingMessagesState: MutableState<List<PendingOutgoingMessage>>,
    pendingAttachmentsState: MutableState<List<PendingAttachment>>,
    errorState: MutableState<String?>,
) {
    scope.launch {
        // Set before the call and cleared after it on success and failure alike; the screen's
        // empty notice waits while this is true.
        refreshingState.value = true
        runCatching { messageRepository.getHistory(baseUrl, chatId) }
            .onSuccess { history ->
                val arrived = history.mapNotNull { it.clientMessageId }.toSet()
                // Matching is by clientMessageId, the id minted locally when the item was queued.
                // Once the reloaded history holds that id, the server copy draws the message, so
                // keeping the pending entry would show it twice.
                messagesState.value = history
                pendingMessagesState.value = pendingMessagesState.value.filterNot { it.clientMessageId in arrived }
                pendingAttachmentsState.value = pendingAttachmentsState.value.filterNot { it.clientMessageId in arrived }
                errorState.value = null
                val count = history.size + pendingMessagesState.value.size + pendingAttachmentsState.value.size
                // Targets the last row the list draws: history first, then pending texts, then
                // pending files. Example: 10 messages, 1 pending text and 0 files give 11 rows, so
                // index 10. With no rows at all there is nothing to scroll to.
                if (count > 0) listState.requestScrollToItem(count - 1)
            }
            .onFailure { errorState.value = it.friendlyError("load history") }
        refreshingState.value = false
    }
}

/**
 * Sends one pending message, once at a time. A failed call whose message the server stored anyway
 * counts as sent; otherwise the entry turns Failed and can be sent again.
 */
internal fun sendPending(
    textInFlight: MutableState<Set<String>>,
    scope: CoroutineScope,
    pendingMessages: MutableState<List<PendingOutgoingMessage>>,
    messageRepository: MessageRepository,
    baseUrl: String,
    chatId: String,
    refreshing: MutableState<Boolean>,
    listState: LazyListState,
    messages: MutableState<List<MessageDto>>,
    pendingAttachments: MutableState<List<PendingAttachment>>,
    error: MutableState<String?>,
    item: PendingOutgoingMessage,
) {
    // A retry tapped while the same item is still in flight returns here, so one localId never has
    // two sends running at once.
    if (item.localId in textInFlight.value) return
    textInFlight.value += item.localId
    fun update(status: PendingMessageStatus, errorText: String? = null) {
        pendingMessages.value = pendingMessages.value.map { if (it.localId == item.localId) it.copy(status = status, errorText = errorText) else it }
    }
    // The status flips to Sending synchronously, before the coroutine starts, so a Failed bubble
    // loses its Retry button at once.
    update(PendingMessageStatus.Sending)
    scope.launch {
        val result = runCatching { messageRepository.sendDemoText(baseUrl, chatId, item.text, item.clientMessageId, item.replyToMessageId) }
        // After a failed call the server is asked whether a message with this clientMessageId was
        // stored anyway, for example when only the response was lost. If it was, the item counts
        // as sent.
        if (result.isSuccess || messageRepository.wasDemoMessagePersisted(baseUrl, chatId, item.clientMessageId)) {
            update(PendingMessageStatus.Sent)
            // A Sent entry stays visible until this reload sees its clientMessageId and filters it
            // out.
            refreshHistory(scope, refreshing, messageRepository, baseUrl, chatId, listState, messages, pendingMessages, pendingAttachments, error)
        } else {
            update(PendingMessageStatus.Failed, result.exceptionOrNull()?.friendlyError("send message"))
        }
        // Released only after the outcome is recorded, so a later Retry passes the check above.
        textInFlight.value -= item.localId
    }
}

/** Uploads one staged attachment with progress, then reloads the history and the file list. */
internal fun uploadPending(
    fileInFlight: MutableState<Set<String>>,
    scope: CoroutineScope,
    pendingAttachments: MutableState<List<PendingAttachment>>,
    fileRepository: FileRepository,
    baseUrl: String,
    chatId: String,
    refreshing: MutableState<Boolean>,
    messageRepository: MessageRepository,
    listState: LazyListState,
    messages: MutableState<List<MessageDto>>,
    pendingMessages: MutableState<List<PendingOutgoingMessage>>,
    error: MutableState<String?>,
    loadingFiles: MutableState<Boolean>,
    files: MutableState<List<DemoChatFileDto>>,
    item: PendingAttachment,
) {
    // Same guard as for text: one upload at a time per localId.
    if (item.localId in fileInFlight.value) return
    fileInFlight.value += item.localId
    fun update(change: (PendingAttachment) -> PendingAttachment) {
        pendingAttachments.value = pendingAttachments.value.map { if (it.localId == item.localId) change(it) else it }
    }
    // Resets progress and error text so a retry starts again from 0%.
    update { it.copy(progress = 0f, status = PendingAttachmentStatus.Uploading, errorText = null) }
    scope.launch {
        // The callback reports bytes sent and the total; 256 of 1024 gives 0.25, shown as
        // "Uploading 25%". A total of 0 keeps progress at 0 instead of dividing by zero.
        val result = runCatching {
            fileRepository.uploadDemoFile(baseUrl, chatId, item.attachment, item.clientMessageId) { sent, total ->
                update { it.copy(progress = if (total > 0) sent.toFloat() / total else 0f) }
            }
        }
        // The fallback check uses the attachment's fileId from staging, not the clientMessageId as
        // for text.
        if (result.isSuccess || fileRepository.wasDemoFilePersisted(baseUrl, chatId, item.attachment.fileId)) {
            update { it.copy(progress = 1f, status = PendingAttachmentStatus.Sent) }
            refreshHistory(scope, refreshing, messageRepository, baseUrl, chatId, listState, messages, pendingMessages, pendingAttachments, error)
            // Runs in this coroutine after the history reload has been launched; its returned
            // error text is not used here.
            loadFiles(fileRepository, baseUrl, chatId, loadingFiles, files)
        } else {
            update { it.copy(status = PendingAttachmentStatus.Failed, errorText = result.exceptionOrNull()?.friendlyError("upload file")) }
        }
        fileInFlight.value -= item.localId
    }
}

/** Loads the chat's file list; the failure, if any, is returned for the caller to show. */
internal suspend fun loadFiles(
    fileRepository: FileRepository,
    baseUrl: String,
    chatId: String,
    loadingFiles: MutableState<Boolean>,
    files: MutableState<List<DemoChatFileDto>>,
): String? {
    // The file list is replaced only on success, so a failed reload keeps the previous list on
    // screen.
    loadingFiles.value = true
    val result = runCatching { fileRepository.listDemoFiles(baseUrl, chatId) }.onSuccess { files.value = it }
    // runCatching would also catch cancellation of the caller. This line rethrows it as
    // CancellationException instead of turning it into a "load files" message.
    currentCoroutineContext().ensureActive()
    loadingFiles.value = false
    // Null means the list loaded.
    return result.exceptionOrNull()?.friendlyError("load files")
}

/** One line for a snackbar or an error row: what failed, and why. */
internal fun Throwable.friendlyError(action: String): String = when (this) {
    is IOException, is TimeoutCancellationException -> "Unable to $action: the server can't be reached."
    else -> "Unable to $action: ${message ?: javaClass.simpleName}"
}

/** The file a message carries, as the file list describes it; null for a plain text message. */
internal fun MessageDto.toAttachmentOrNull(): DemoChatFileDto? = fileId?.let { id ->
    DemoChatFileDto(id, fileName ?: "attachment", mimeType ?: "application/octet-stream", byteSize ?: 0L, senderName, timestamp)
}

/** Downloads the file into the secure cache, showing its progress on the file. */
internal fun downloadFile(
    scope: CoroutineScope,
    fileRepository: FileRepository,
    baseUrl: String,
    chatId: String,
    snackbar: SnackbarHostState,
    fileActionState: MutableState<FileActionProgress?>,
    attachment: DemoChatFileDto,
) {
    // A file that is already cached skips the download inside cacheWithProgress and goes straight
    // to the success snackbar.
    scope.launch {
        runCatching { cacheWithProgress(fileRepository, baseUrl, chatId, fileActionState, attachment) }
            .onSuccess { snackbar.showSnackbar("${attachment.fileName} saved to the protected cache") }
            .onFailure { snackbar.showSnackbar(it.friendlyError("download file")) }
    }
}

/**
 * Opens the file from the secure cache, downloading it first when needed: images and videos in the
 * full-screen viewer, anything else in another app through a temporary decrypted copy.
 */
internal fun openFile(
    scope: CoroutineScope,
    fileRepository: FileRepository,
    baseUrl: String,
    chatId: String,
    context: Context,
    snackbar: SnackbarHostState,
    fileActionState: MutableState<FileActionProgress?>,
    mediaViewerState: MutableState<DemoViewerState?>,
    attachment: DemoChatFileDto,
) {
    scope.launch {
        // Download, decode and hand-off share one runCatching, so any failing step ends in a
        // single snackbar.
        runCatching {
            cacheWithProgress(fileRepository, baseUrl, chatId, fileActionState, attachment)
            when {
                // The bitmap is decoded with maxEdge 2048. A null result becomes an exception with
                // its own message, which shows as "Unable to open file: The image can't be
                // decoded."
                AttachmentPolicy.isImage(attachment.mimeType) -> mediaViewerState.value = DemoViewerState.ImageViewer(
                    attachment.fileName,
                    decodeDemoCachedBitmap(fileRepository, attachment.fileId, maxEdge = 2048) ?: error("The image can't be decoded."),
                )
                // Videos go to the in-app viewer along with the copy returned by openForViewing.
                AttachmentPolicy.isVideo(attachment.mimeType) ->
                    mediaViewerState.value = DemoViewerState.VideoViewer(attachment.fileName, fileRepository.openForViewing(attachment.fileId, attachment.fileName))
                else -> {
                    val copy = fileRepository.openForViewing(attachment.fileId, attachment.fileName)
                    // Other types go to an external app through a FileProvider content Uri. The
                    // read grant lets that app read this one Uri without storage permission.
                    val view = Intent(Intent.ACTION_VIEW).setDataAndType(sharedUri(context, copy), attachment.mimeType)
                    context.startActivity(view.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION))
                }
            }
        }.onFailure {
            // startActivity throws ActivityNotFoundException when no installed app handles the
            // MIME type, which gets its own wording; every other failure goes through
            // friendlyError.
            snackbar.showSnackbar(if (it is ActivityNotFoundException) "No app on this device opens ${attachment.fileName}" else it.friendlyError("open file"))
        }
    }
}

/**
 * Downloads the file into the secure cache unless it is already there. It publishes progress keyed
 * by fileId, so only the matching card shows it. For example, 512 of 2048 bytes gives 0.25, and an
 * unknown total of 0 gives 0.
 */
private suspend fun cacheWithProgress(
    fileRepository: FileRepository,
    baseUrl: String,
    chatId: String,
    fileActionState: MutableState<FileActionProgress?>,
    attachment: DemoChatFileDto,
) {
    if (fileRepository.isCached(attachment.fileId)) return
    fileActionState.value = FileActionProgress(attachment.fileId, 0f, "Downloading")
    try {
        fileRepository.downloadToSecureCache(baseUrl, chatId, attachment) { done, total ->
            fileActionState.value = FileActionProgress(attachment.fileId, if (total > 0) done.toFloat() / total else 0f, "Downloading")
        }
    } finally {
        // Cleared in finally, so the progress row also disappears when the download fails or is
        // cancelled; the exception still reaches the caller.
        fileActionState.value = null
    }
}

/** Starts the camera recording into a new capture file that the app shares with it. */
internal fun launchVideoCamera(
    context: Context,
    videoCameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    videoCaptureUri: MutableState<Uri?>,
    videoCaptureFile: MutableState<File?>,
) {
    val file = captureFile(context, ".mp4")
    val uri = sharedUri(context, file)
    // The file and Uri are stored before launch because the result callback reads them back later.
    videoCaptureFile.value = file
    videoCaptureUri.value = uri
    // EXTRA_OUTPUT tells the camera app to write into this Uri, and the write grant on the intent
    // lets it do so.
    val intent = Intent(MediaStore.ACTION_VIDEO_CAPTURE).putExtra(MediaStore.EXTRA_OUTPUT, uri)
    videoCameraLauncher.launch(intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION or Intent.FLAG_GRANT_READ_URI_PERMISSION))
}

/**
 * Capture files go into a lanmenix_captures folder under the cache directory, which mkdirs creates
 * when missing. Each is named from the current time in milliseconds plus the suffix, as in
 * capture-<millis>.jpg.
 */
internal fun captureFile(context: Context, suffix: String): File =
    File(File(context.cacheDir, "lanmenix_captures").apply { mkdirs() }, "capture-${System.currentTimeMillis()}$suffix")

/** A content Uri for one of the app's cache files (the FileProvider in the manifest). */
internal fun sharedUri(context: Context, file: File): Uri = FileProvider.getUriForFile(context, "${context.packageName}.files", file)

/**
 * The composer's attach icon, with its description passed through tr in the three given wordings.
 */
@Composable
internal fun attachmentIconContent(language: AppLanguage) {
    Icon(Icons.Outlined.AttachFile, contentDescription = tr(language, "Attach file", "Прикрепить файл", "Fayl biriktirish"), tint = LanmenixBlue)
}

@Composable
internal fun sendIconContent(text: String, language: AppLanguage) {
    // Blank text turns the button into the voice message request.
    if (text.isBlank()) {
        Icon(Icons.Outlined.Mic, contentDescription = tr(language, "Voice message", "Голосовое сообщение", "Ovozli xabar"), tint = LanmenixTextSecondary)
    } else {
        Icon(Icons.AutoMirrored.Outlined.Send, contentDescription = tr(language, "Send", "Отправить", "Yuborish"), tint = LanmenixBlue)
    }
}

/**
 * The hint drawn inside the empty composer field.
 */
@Composable
internal fun placeholderContent(language: AppLanguage) {
    Text(tr(language, "Message", "Сообщение", "Xabar"), color = LanmenixTextSecondary)
}
