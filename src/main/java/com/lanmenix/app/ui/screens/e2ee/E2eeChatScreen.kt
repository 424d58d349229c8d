/*
 * Keeps the chat's decrypted rows, its recipient list and the open dialogs in remembered state,
 * and changes them along three paths. refresh loads the messages from the repository and replaces
 * the rows with their fold. send runs a repository call with the recipient ids, shows any failure
 * in the snackbar, then refreshes. stage copies a picked file into the cache and hands it to
 * sendAttachment, which goes through send. refresh and send hold the same mutex, so a reload never
 * runs in the middle of a send, and the composer, the action dialog and the edit dialog all post
 * through send.
 */
package com.lanmenix.app.ui.screens.e2ee

import android.net.Uri
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontStyle
import androidx.compose.ui.unit.dp
import com.lanmenix.app.crypto.v1.E2eeContent
import com.lanmenix.app.crypto.v1.PreparedE2eeMedia
import com.lanmenix.app.data.files.AttachmentOrigin
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.data.repository.FileRepository
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.components.EmptyState
import com.lanmenix.app.ui.screens.chat.AttachmentPickers
import com.lanmenix.app.ui.screens.chat.ChatTopBar
import com.lanmenix.app.ui.screens.chat.EditMessageDialog
import com.lanmenix.app.ui.screens.chat.MessageComposer
import com.lanmenix.app.ui.screens.chat.ReplyBanner
import com.lanmenix.app.ui.screens.chat.friendlyError
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixDanger
import com.lanmenix.app.ui.theme.LanmenixSurface
import com.lanmenix.app.ui.theme.LanmenixTextPrimary
import com.lanmenix.app.ui.theme.LanmenixTextSecondary
import java.io.File
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Offered in the action dialog, where each tap sends its emoji as a reaction. foldWorkflow counts
 * any reaction string it receives, so rows can show emoji that are not in this list.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "🙏")

/**
 * An end-to-end encrypted chat: a private one with [peerId], or a group or channel whose members
 * come from the chat's details. Control messages (edit, delete, reaction, pin) are folded into the
 * rows they target; a channel's reader gets no composer.
 */
@Composable
fun E2eeChatScreen(
    baseUrl: String,
    chatId: String,
    title: String,
    peerId: String?,
    chatType: String,
    myRole: String,
    tick: Int,
    onBack: () -> Unit,
    onInfo: (() -> Unit)? = null,
) {
    val context = LocalContext.current
    // One storage instance, remembered for the composition, backs all three repositories and the
    // current-user lookup.
    val storage = remember { SecureTokenStorage(context) }
    val repository = remember { E2eeRepository(context, storage) }
    val orgRepository = remember { OrganizationRepository(context, storage) }
    val fileRepository = remember { FileRepository(context, storage) }
    // Read once. Comparing it with a row's sender decides which rows are drawn as own and which
    // offer Edit and Delete.
    val me = remember { storage.currentUser()?.userId }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val rows = remember { mutableStateOf(emptyList<WorkflowMessage>()) }
    // A private chat starts with its peer as the only recipient. A group or channel starts empty
    // until the members effect fills it.
    val members = remember { mutableStateOf(listOfNotNull(peerId)) }
    // Shared by message loading and member loading, so a later successful refresh also clears a
    // members error.
    val error = remember { mutableStateOf<String?>(null) }
    // True while a send runs. The composer receives it as its sending flag.
    val sending = remember { mutableStateOf(false) }
    // Each non-null target opens its dialog or banner below, and setting it back to null closes
    // it.
    val actionTarget = remember { mutableStateOf<WorkflowMessage?>(null) }
    val replyTarget = remember { mutableStateOf<WorkflowMessage?>(null) }
    val editTarget = remember { mutableStateOf<WorkflowMessage?>(null) }
    val viewer = remember { mutableStateOf<E2eeViewerState?>(null) }
    val showPicker = remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }
    // Only the pair channel and reader is barred. A reader in a group, or any role in a private
    // chat, still gets the composer and Reply and Forward.
    val canPost = !(chatType == "channel" && myRole == "reader")

    // A sync between a send's post and its local copy would find the own message unreadable: one at a time.
    val exchange = remember { Mutex() }

    // Waits on the mutex while a send is in progress. On success the rows are rebuilt from scratch
    // by foldWorkflow; on failure the old rows stay and only the error text changes.
    suspend fun refresh() = exchange.withLock {
        runCatching { repository.messages(baseUrl, chatId) }
            .onSuccess { rows.value = foldWorkflow(it); error.value = null }
            .onFailure { error.value = it.friendlyError("load messages") }
    }

    // Each call launches its own coroutine, so several sends can wait at once while the mutex runs
    // their blocks one at a time. Members fetched here are not stored back in members, so each
    // send repeats the fetch until the members effect has filled the list.
    fun send(action: String, block: suspend (List<String>) -> Unit) {
        scope.launch {
            sending.value = true
            // A group's members may still be loading: they are fetched here then, so no send goes to nobody.
            exchange.withLock { runCatching { block(members.value.ifEmpty { orgRepository.details(baseUrl, chatId).members.map { it.userId } }) } }
                .onFailure { snackbar.showSnackbar(it.friendlyError(action)) }
            // Cleared before the refresh, so the composer is enabled again while the list reloads.
            // A failed block still leads to the refresh.
            sending.value = false
            refresh()
        }
    }

    // The upload and the send run in one block under the mutex. The attachment is uploaded first
    // and the message carries the descriptor it returns, so a failed upload sends nothing. Voice
    // notes also come here, with type voice.
    fun sendAttachment(file: File, name: String, mime: String, type: String, media: PreparedE2eeMedia) = send("send attachment") { to ->
        val descriptor = repository.uploadAttachment(baseUrl, chatId, file, name, mime, media)
        repository.sendContent(baseUrl, chatId, to, E2eeContent(type = type, attachment = descriptor))
    }

    // A picked or captured file is staged in the secure cache, then a plaintext copy is encrypted
    // and uploaded, and its descriptor sent in a content of the attachment's kind.
    fun stage(uri: Uri?, origin: AttachmentOrigin, capture: File? = null) {
        // A cancelled pick gives no uri, and nothing is staged.
        if (uri == null) return
        scope.launch {
            runCatching {
                val staged = fileRepository.prepareAttachment(uri, origin)
                // The kind comes from the prefix of the staged MIME type: image/png gives image,
                // video/mp4 gives video, and application/pdf gives file.
                val kind = when {
                    staged.mimeType.startsWith("image/") -> "image"
                    staged.mimeType.startsWith("video/") -> "video"
                    else -> "file"
                }
                // The plaintext copy is made from the cache entry named by the staged fileId.
                val plain = repository.createTemporaryCachedFile(staged.fileId, staged.displayName)
                // Plain files carry no mediaKind. sendAttachment only launches send and returns,
                // so an upload failure shows in send's snackbar and not in this onFailure.
                sendAttachment(plain, staged.displayName, staged.mimeType, kind, PreparedE2eeMedia(mediaKind = kind.takeIf { it != "file" }))
            }.onFailure { snackbar.showSnackbar(it.friendlyError("attach file")) }
            // Runs after staging has either finished or failed.
            capture?.delete()
        }
    }

    // Keyed on chatId alone, so the member list loads once per chat and not on each tick. A
    // private chat keeps its peer and skips the call.
    LaunchedEffect(chatId) {
        if (peerId == null) {
            runCatching { orgRepository.details(baseUrl, chatId) }
                .onSuccess { details -> members.value = details.members.map { it.userId } }
                .onFailure { error.value = it.friendlyError("load members") }
        }
    }
    // Reloads on entry, when the chat changes, and whenever tick changes.
    LaunchedEffect(chatId, tick) { refresh() }

    Scaffold(
        containerColor = LanmenixBlack,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            ChatTopBar(title, "End-to-end encrypted $chatType • $myRole", onBack) {
                // The info button appears only when a callback was passed.
                if (onInfo != null) IconButton(onInfo) { Icon(Icons.Outlined.Info, contentDescription = "Chat info") }
            }
        },
        bottomBar = {
            if (canPost) Column {
                // The banner quotes the target's text, which is empty for a message that holds
                // only an attachment.
                replyTarget.value?.let { target ->
                    ReplyBanner("Reply to ${target.metadata.senderUsername}: ${target.content?.text.orEmpty()}") { replyTarget.value = null }
                }
                // onSend captures the draft and the reply target before clearing them, so the send
                // block still has both after the composer is reset. With a target, it posts a
                // reply that names the target's messageId.
                MessageComposer(
                    text = draft,
                    onTextChange = { draft = it },
                    onSend = {
                        val text = draft.trim()
                        val reply = replyTarget.value
                        draft = ""
                        replyTarget.value = null
                        send("send message") { to ->
                            if (reply == null) repository.sendText(baseUrl, chatId, to, text)
                            else repository.sendReply(baseUrl, chatId, to, reply.metadata.messageId, text)
                        }
                    },
                    onAttachmentRequested = { showPicker.value = true },
                    onVoiceMessageRequested = {},
                    onVoiceRecorded = { voice ->
                        sendAttachment(voice.file, voice.file.name, "audio/mp4", "voice", PreparedE2eeMedia(mediaKind = "voice", durationMs = voice.durationMs, waveform = voice.waveform))
                    },
                    onVoiceError = { scope.launch { snackbar.showSnackbar(it) } },
                    sending = sending.value,
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // The load error stays above the list while the last loaded rows remain visible.
            error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // The placeholder shows whenever the fold leaves no rows, including before the
                // first load ends.
                if (rows.value.isEmpty()) {
                    item(key = "empty") { EmptyState("No messages yet", "Only the devices of this chat's members can read its messages.", Icons.Outlined.Lock) }
                }
                // Keys are message ids. foldWorkflow's map makes each id appear only once, which
                // LazyColumn needs for its keys.
                items(rows.value, key = { it.metadata.messageId }) { row ->
                    E2eeMessageBubble(row, row.metadata.senderUserId == me, rows.value, { actionTarget.value = row }) {
                        // A deleted row shows no attachment, only its deleted text.
                        row.content?.attachment?.takeUnless { row.deleted }?.let { descriptor ->
                            E2eeAttachmentPreview(
                                baseUrl, chatId, descriptor, repository,
                                onOpen = {
                                    scope.launch {
                                        runCatching {
                                            // The attachment is first fetched into the protected
                                            // cache. The key it returns names the cache entry that
                                            // both viewers read.
                                            val key = repository.ensureAttachmentCached(baseUrl, chatId, descriptor)
                                            // The viewer is chosen by MIME prefix: video/mp4 opens
                                            // the video viewer, and every other type is decoded as
                                            // an image. A failed decode becomes an error, which
                                            // the snackbar reports.
                                            viewer.value = if (descriptor.mimeType.startsWith("video/")) {
                                                E2eeViewerState.VideoViewer(descriptor.fileName, repository.createTemporaryCachedFile(key, descriptor.fileName))
                                            } else {
                                                E2eeViewerState.ImageViewer(descriptor.fileName, decodeCachedBitmap(repository, key, 2048) ?: error("Unable to decode image"))
                                            }
                                        }.onFailure { snackbar.showSnackbar(it.friendlyError("open media")) }
                                    }
                                },
                                onDownload = {
                                    scope.launch {
                                        // Only fills the protected cache; nothing is written
                                        // anywhere else.
                                        runCatching { repository.ensureAttachmentCached(baseUrl, chatId, descriptor) }
                                            .onSuccess { snackbar.showSnackbar("${descriptor.fileName} saved to the protected cache") }
                                            .onFailure { snackbar.showSnackbar(it.friendlyError("download")) }
                                    }
                                },
                            )
                        }
                    }
                }
            }
        }
    }

    // Each button here calls close first, so the dialog is gone before its send starts.
    actionTarget.value?.let { row ->
        val id = row.metadata.messageId
        val close = { actionTarget.value = null }
        AlertDialog(
            onDismissRequest = close,
            title = { Text("Message") },
            text = {
                Column {
                    // Reactions sit outside the canPost check, so a channel reader can still
                    // react. Here, it is the recipient list that send passes in.
                    Row { REACTIONS.forEach { emoji -> TextButton({ close(); send("react") { repository.sendReaction(baseUrl, chatId, it, id, emoji) } }) { Text(emoji) } } }
                    if (canPost) {
                        TextButton({ close(); replyTarget.value = row }) { Text("Reply") }
                        TextButton({
                            close()
                            // Only the text and the original sender's name go into the forward,
                            // which is posted to this same chat. An attachment is not carried.
                            send("forward") { repository.sendForward(baseUrl, chatId, it, id, row.content?.text.orEmpty(), row.metadata.senderUsername) }
                        }) { Text("Forward") }
                    }
                    // Pin or unpin follows the row's folded pinned flag, so the same button
                    // toggles it.
                    TextButton({ close(); send("pin") { repository.sendPin(baseUrl, chatId, it, id, !row.pinned) } }) { Text(if (row.pinned) "Unpin" else "Pin") }
                    // Only the sender edits or deletes a message.
                    if (row.metadata.senderUserId == me) {
                        // Edit only opens the edit dialog; the change is sent from there.
                        TextButton({ close(); editTarget.value = row }) { Text("Edit") }
                        TextButton({ close(); send("delete") { repository.sendDelete(baseUrl, chatId, it, id) } }) { Text("Delete", color = LanmenixDanger) }
                    }
                }
            },
            confirmButton = { TextButton(close) { Text("Close") } },
        )
    }
    // Confirming closes the dialog and sends the edit by message id. Dismissing only closes it.
    editTarget.value?.let { row ->
        EditMessageDialog(row.metadata.messageId, row.content?.text.orEmpty(), { editTarget.value = null }) { updated ->
            editTarget.value = null
            send("edit") { repository.sendEdit(baseUrl, chatId, it, row.metadata.messageId, updated) }
        }
    }
    // The pickers open while showPicker is true, and each picked or captured file is passed to
    // stage.
    AttachmentPickers(showPicker) { uri, origin, capture -> stage(uri, origin, capture) }
    // Closing the viewer clears its state.
    viewer.value?.let { E2eeFullScreenViewer(it) { viewer.value = null } }
}

/** The message rows in sequence order, with each control content applied to the row it targets. */
internal fun foldWorkflow(messages: List<E2eeRepository.DecryptedE2eeMessage>): List<WorkflowMessage> {
    // Keyed by messageId in insertion order, so rows keep sequence order. A later plain message
    // with an id already seen replaces that row in place.
    val rows = LinkedHashMap<String, WorkflowMessage>()
    for (message in messages) {
        val messageContent = message.content
        // The target must already be a row. A control that arrives before its target, or that
        // names another control message, finds null and is dropped.
        val target = messageContent?.targetMessageId?.let { rows[it] }
        // A message with no content has a null type and falls to else, becoming a row that shows
        // its error. An edit swaps only the text, keeping the attachment and the reply; on a row
        // with no content it only sets edited. Reactions are sets of sender ids per emoji: two
        // users sending 👍, one of them twice, count as 👍 2. Among several pin and unpin messages,
        // the last one wins.
        when (messageContent?.type) {
            "edit" -> target?.apply { content = content?.copy(text = messageContent?.text); edited = true }
            "delete" -> target?.apply { deleted = true }
            "reaction" -> target?.reactions?.getOrPut(messageContent?.reaction.orEmpty()) { mutableSetOf() }?.add(message.metadata.senderUserId)
            "pin", "unpin" -> target?.apply { pinned = messageContent?.type == "pin" }
            else -> rows[message.metadata.messageId] = WorkflowMessage(message.metadata, messageContent, message.error, message.status)
        }
    }
    // The rows are objects made during this call, so the mutations above act only on this fold's
    // result.
    return rows.values.toList()
}

/** One row: sender, forward and reply lines, the attachment, the text, then pin, edit and queue marks and the reactions. */
@Composable
private fun E2eeMessageBubble(
    row: WorkflowMessage,
    own: Boolean,
    all: List<WorkflowMessage>,
    onClick: () -> Unit,
    attachment: @Composable () -> Unit,
) {
    val content = row.content
    // Own rows align to the end and use the blue colours; other rows align to the start.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
        // Deleted and undecryptable rows are not clickable, so the action dialog never opens for
        // them.
        Surface(
            Modifier.widthIn(max = 320.dp).clickable(enabled = !row.deleted && content != null, onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            color = if (own) LanmenixBlue else LanmenixSurface,
            contentColor = if (own) LanmenixBlack else LanmenixTextPrimary,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The sender's name is shown only on other people's rows.
                if (!own) Text(row.metadata.senderUsername, style = MaterialTheme.typography.labelMedium)
                content?.forwardedFromName?.let { Text("Forwarded from $it", style = MaterialTheme.typography.bodySmall) }
                // The quoted message is looked up among the loaded rows. If it is absent, no reply
                // line is drawn; if it was deleted, it is quoted as deleted.
                content?.replyTo?.let { id -> all.find { it.metadata.messageId == id } }?.let {
                    Text("↪ ${it.metadata.senderUsername}: ${if (it.deleted) "Message deleted" else it.content?.text.orEmpty()}", style = MaterialTheme.typography.bodySmall, maxLines = 2)
                }
                attachment()
                // Deleted takes precedence over everything else. An undecryptable row shows its
                // error, or a fixed text if it has none.
                val text = when {
                    row.deleted -> "Message deleted"
                    content == null -> row.error ?: "Unable to decrypt this message"
                    else -> content.text.orEmpty()
                }
                // A message that holds only an attachment has empty text, so no text line is
                // drawn.
                if (text.isNotEmpty()) Text(text, fontStyle = if (row.deleted || content == null) FontStyle.Italic else null)
                // Marks are joined in a fixed order, for example Pinned · edited. Queued appears
                // while the status is queued.
                val marks = listOfNotNull("Pinned".takeIf { row.pinned }, "edited".takeIf { row.edited }, "Queued".takeIf { row.status == "queued" })
                if (marks.isNotEmpty()) Text(marks.joinToString(" · "), style = MaterialTheme.typography.labelSmall)
            }
        }
        if (row.reactions.isNotEmpty()) {
            // Shows each emoji with its count of distinct senders, for example 👍 2  ❤️ 1.
            Text(row.reactions.entries.joinToString("  ") { "${it.key} ${it.value.size}" }, style = MaterialTheme.typography.bodySmall, color = LanmenixTextSecondary)
        }
    }
}
