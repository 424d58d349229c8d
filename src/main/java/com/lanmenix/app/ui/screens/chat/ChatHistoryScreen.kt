/*
 * Shows one server-readable chat as two tabs: the message history with its composer, and the list
 * of files shared in the chat. Every user action is wired to the functions of the chat actions
 * file. All screen state lives in remembered MutableState holders passed by reference to those
 * functions, which write results back; the composable only reads them to draw. Outgoing texts and
 * files first appear as pending bubbles carrying a local id and a client message id, and vanish
 * when a history reload returns that client id. A chat change or realtime tick reloads history,
 * marks it read and, on the Files tab, refreshes the file list.
 */
package com.lanmenix.app.ui.screens.chat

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
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.FilterChip
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Scaffold
import androidx.compose.material3.SnackbarHost
import androidx.compose.material3.SnackbarHostState
import androidx.compose.material3.Surface
import androidx.compose.material3.Tab
import androidx.compose.material3.TabRow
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.ChatSummaryDto
import com.lanmenix.app.data.api.dto.DemoChatFileDto
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.api.dto.ReactionSummaryDto
import com.lanmenix.app.data.files.AttachmentOrigin
import com.lanmenix.app.data.repository.ChatRepository
import com.lanmenix.app.data.repository.FileRepository
import com.lanmenix.app.data.repository.MessageRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.components.EmptyState
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixDanger
import com.lanmenix.app.ui.theme.LanmenixSurface
import com.lanmenix.app.ui.theme.LanmenixTextPrimary
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlinx.coroutines.launch

/**
 * The fixed set offered in the React dialog; the list order is the button order.
 */
private val REACTIONS = listOf("👍", "❤️", "😂", "😮", "🙏")

/**
 * A server-readable chat: its history with the message actions and the composer, and the tab of
 * the files shared in it. Every realtime tick reloads the history and marks the chat read.
 */
@Composable
fun ChatHistoryScreen(
    baseUrl: String,
    chatId: String,
    title: String,
    myRole: String,
    tick: Int,
    onBack: () -> Unit,
    onInfo: () -> Unit,
) {
    val context = LocalContext.current
    // Remembered, so one storage and one set of repositories serve every recomposition of this
    // screen.
    val storage = remember { SecureTokenStorage(context) }
    val messageRepository = remember { MessageRepository(storage) }
    val chatRepository = remember { ChatRepository(storage) }
    val fileRepository = remember { FileRepository(context, storage) }
    // Read once when the screen enters composition. Own bubbles and the Edit and Delete options
    // compare senderId against it.
    val me = remember { storage.currentUser()?.userId }
    val scope = rememberCoroutineScope()
    val snackbar = remember { SnackbarHostState() }
    val listState = rememberLazyListState()
    // Drawn in this order: history, then pending texts, then pending files. refreshHistory
    // computes its scroll index from the same order.
    val messages = remember { mutableStateOf(emptyList<MessageDto>()) }
    val pendingMessages = remember { mutableStateOf(emptyList<PendingOutgoingMessage>()) }
    val pendingAttachments = remember { mutableStateOf(emptyList<PendingAttachment>()) }
    val refreshing = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // Local ids of items whose call is running. A non-empty textInFlight also shows the composer
    // as sending.
    val textInFlight = remember { mutableStateOf(emptySet<String>()) }
    val fileInFlight = remember { mutableStateOf(emptySet<String>()) }
    // Each of these holds the message one dialog is open for, with null meaning closed; the
    // dialogs at the end of this composable follow them.
    val actionTarget = remember { mutableStateOf<MessageDto?>(null) }
    val replyTarget = remember { mutableStateOf<MessageDto?>(null) }
    val editTarget = remember { mutableStateOf<MessageDto?>(null) }
    val deleteTarget = remember { mutableStateOf<MessageDto?>(null) }
    val forwardTarget = remember { mutableStateOf<MessageDto?>(null) }
    val reactionTarget = remember { mutableStateOf<MessageDto?>(null) }
    val forwardChats = remember { mutableStateOf(emptyList<ChatSummaryDto>()) }
    val pinnedMessages = remember { mutableStateOf(emptyList<MessageDto>()) }
    val showPins = remember { mutableStateOf(false) }
    val searchOpen = remember { mutableStateOf(false) }
    val searchQuery = remember { mutableStateOf("") }
    val searchResults = remember { mutableStateOf(emptyList<MessageDto>()) }
    // TabRow selects by ordinal, so ChatContentTab entries must stay in display order.
    val tab = remember { mutableStateOf(ChatContentTab.Messages) }
    val files = remember { mutableStateOf(emptyList<DemoChatFileDto>()) }
    val loadingFiles = remember { mutableStateOf(false) }
    val filesError = remember { mutableStateOf<String?>(null) }
    // Progress of a running download; cacheWithProgress writes it and clears it.
    val fileAction = remember { mutableStateOf<FileActionProgress?>(null) }
    val mediaViewer = remember { mutableStateOf<DemoViewerState?>(null) }
    val showPicker = remember { mutableStateOf(false) }
    var draft by remember { mutableStateOf("") }

    // Builds an action from the upload state. stage invokes it at once, and a Failed file bubble
    // uses the same action as its Retry.
    fun upload(item: PendingAttachment) = PendingUploadAction(
        item, fileInFlight, scope, pendingAttachments, fileRepository, baseUrl, chatId, refreshing, messageRepository,
        listState, messages, pendingMessages, error, loadingFiles, files,
    )

    // A picked or captured file is copied into the secure cache, then uploaded at once; a capture
    // file is deleted once its copy is staged.
    fun stage(uri: Uri?, origin: AttachmentOrigin, capture: File? = null) {
        // A cancelled picker delivers null, and then nothing is staged.
        if (uri == null) return
        scope.launch {
            runCatching { fileRepository.prepareAttachment(uri, origin) }
                .onSuccess { staged ->
                    val item = PendingAttachment(UUID.randomUUID().toString(), UUID.randomUUID().toString(), staged)
                    // Appended before the upload starts, so its bubble shows right away.
                    pendingAttachments.value += item
                    upload(item)()
                }
                .onFailure { snackbar.showSnackbar(it.friendlyError("attach file")) }
            // Runs after the staging attempt whether it succeeded or not.
            capture?.delete()
        }
    }

    // Keyed on chatId and tick, so this reruns for a new chat or a realtime tick. markRead runs
    // right after the reload is launched, not after it finishes, and its failure is ignored.
    LaunchedEffect(chatId, tick) {
        refreshHistory(scope, refreshing, messageRepository, baseUrl, chatId, listState, messages, pendingMessages, pendingAttachments, error)
        runCatching { messageRepository.markRead(baseUrl, chatId) }
    }
    // The file list is fetched only while the Files tab is selected, and again on each tick there.
    // The returned error text goes to filesError.
    LaunchedEffect(tab.value, tick) {
        if (tab.value == ChatContentTab.Files) filesError.value = loadFiles(fileRepository, baseUrl, chatId, loadingFiles, files)
    }
    // Opening the forward dialog loads the chats to choose from; resetting the target to null does
    // nothing here.
    LaunchedEffect(forwardTarget.value) {
        if (forwardTarget.value != null) loadForwardChats(chatRepository, baseUrl, chatId, forwardChats, snackbar)
    }

    Scaffold(
        containerColor = LanmenixBlack,
        snackbarHost = { SnackbarHost(snackbar) },
        topBar = {
            ChatTopBar(title, "Server-readable chat • $myRole", onBack) {
                // Toggles the search row; while it is open on the Messages tab, search results
                // replace the history.
                IconButton({ searchOpen.value = !searchOpen.value }) { Icon(Icons.Outlined.Search, contentDescription = "Search messages") }
                // Pinned messages are fetched afresh on each tap. showPins is handed to the
                // loader, and the pins dialog below follows it.
                IconButton({ scope.launch { PinsLoader(messageRepository, baseUrl, chatId, pinnedMessages, showPins, snackbar).load() } }) {
                    Icon(Icons.Outlined.PushPin, contentDescription = "Pinned messages")
                }
                IconButton(onInfo) { Icon(Icons.Outlined.Info, contentDescription = "Chat info") }
            }
        },
        bottomBar = {
            Column {
                // While a reply target is set, a banner quotes it, and its close action clears the
                // target.
                replyTarget.value?.let { target ->
                    ReplyBanner("Reply to ${target.senderName}: ${messageRepository.displayText(target)}") { replyTarget.value = null }
                }
                // On send, the trimmed draft is queued with the current reply target, then the
                // draft and reply are cleared before the send starts, so the composer is free at
                // once.
                MessageComposer(
                    text = draft,
                    onTextChange = { draft = it },
                    onSend = {
                        val reply = replyTarget.value
                        val item = PendingOutgoingMessage(
                            UUID.randomUUID().toString(), UUID.randomUUID().toString(), draft.trim(), Instant.now(), PendingMessageStatus.Sending,
                            replyToMessageId = reply?.msgId, replyPreview = reply?.let(messageRepository::displayText),
                        )
                        pendingMessages.value += item
                        draft = ""
                        replyTarget.value = null
                        PendingSendAction(
                            item, textInFlight, scope, pendingMessages, messageRepository, baseUrl, chatId, refreshing, listState,
                            messages, pendingAttachments, error,
                        )()
                    },
                    onAttachmentRequested = { showPicker.value = true },
                    onVoiceMessageRequested = { scope.launch { VoiceMessageNotice(snackbar).show() } },
                    sending = textInFlight.value.isNotEmpty(),
                )
            }
        },
    ) { padding ->
        Column(Modifier.fillMaxSize().padding(padding)) {
            // tab.value.ordinal matches the position of each entry drawn from
            // ChatContentTab.entries.
            TabRow(selectedTabIndex = tab.value.ordinal, containerColor = LanmenixSurface, contentColor = LanmenixBlue) {
                ChatContentTab.entries.forEach { entry ->
                    Tab(selected = tab.value == entry, onClick = { tab.value = entry }, text = { Text(entry.name) })
                }
            }
            // The query is not sent while typing; search runs only from the button.
            if (searchOpen.value) {
                Row(Modifier.padding(horizontal = 12.dp), verticalAlignment = Alignment.CenterVertically) {
                    OutlinedTextField(
                        searchQuery.value,
                        { searchQuery.value = it },
                        Modifier.weight(1f),
                        placeholder = { Text("Search in this chat") },
                        singleLine = true,
                    )
                    // Runs with the query as it stands at the tap, filling searchResults.
                    IconButton({ scope.launch { searchMessages(messageRepository, baseUrl, chatId, searchQuery, searchResults, snackbar) } }) {
                        Icon(Icons.Outlined.Search, contentDescription = "Run search")
                    }
                }
            }
            // History errors show above whichever tab is selected.
            error.value?.let { Text(it, Modifier.padding(horizontal = 16.dp), color = MaterialTheme.colorScheme.error) }
            when {
                // The order of the branches matters: the Files tab wins over an open search, and
                // search results replace the history only on the Messages tab.
                tab.value == ChatContentTab.Files -> ChatFilesPanel(
                    files = files.value,
                    loading = loadingFiles.value,
                    error = filesError.value,
                    action = fileAction.value,
                    isCached = fileRepository::isCached,
                    onRefresh = { scope.launch { filesError.value = loadFiles(fileRepository, baseUrl, chatId, loadingFiles, files) } },
                    onDownload = { downloadFile(scope, fileRepository, baseUrl, chatId, snackbar, fileAction, it) },
                    onOpen = { openFile(scope, fileRepository, baseUrl, chatId, context, snackbar, fileAction, mediaViewer, it) },
                )
                // Results are read-only cards: sender, text and time, with no message actions.
                searchOpen.value -> LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(12.dp), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    items(searchResults.value, key = { it.msgId }) { found ->
                        SecureCard(title = found.senderName, subtitle = messageRepository.displayText(found), detail = formatAttachmentDate(found.timestamp))
                    }
                }
                else -> LazyColumn(
                    Modifier.fillMaxSize(),
                    state = listState,
                    contentPadding = PaddingValues(12.dp),
                    verticalArrangement = Arrangement.spacedBy(8.dp),
                ) {
                    // The empty notice appears only when all three lists are empty and no reload
                    // is running, so it does not flash during the first load.
                    if (messages.value.isEmpty() && pendingMessages.value.isEmpty() && pendingAttachments.value.isEmpty() && !refreshing.value) {
                        item(key = "empty") { EmptyState("No messages yet", "Messages here are readable by your organisation's server.", Icons.Outlined.Forum) }
                    }
                    // Keyed by msgId, so a reload that keeps a message keeps its row.
                    items(messages.value, key = { it.msgId }) { message ->
                        val own = message.senderId == me
                        // A tap opens the action menu through actionTarget, and a chip tap toggles
                        // that reaction and then reloads the history.
                        MessageBubble(
                            message,
                            own,
                            messageRepository.displayText(message),
                            ActionTargetSetter(message, actionTarget),
                            ReactionToggle(
                                scope, messageRepository, baseUrl, chatId, message, refreshing, listState, messages, pendingMessages,
                                pendingAttachments, error, snackbar,
                            ),
                        ) {
                            // A deleted message shows no attachment card even when it still
                            // carries a fileId.
                            message.toAttachmentOrNull()?.takeUnless { message.isDeleted }?.let { file ->
                                DemoAttachmentCard(
                                    baseUrl, chatId, file, fileRepository, fileAction.value,
                                    DownloadAttachmentAction(message, scope, fileRepository, baseUrl, chatId, snackbar, fileAction),
                                    OpenAttachmentAction(message, scope, fileRepository, baseUrl, chatId, context, snackbar, fileAction, mediaViewer),
                                    own,
                                )
                            }
                        }
                    }
                    // Pending texts follow the history and are keyed by their local id.
                    items(pendingMessages.value, key = { it.localId }) { item ->
                        PendingBubble(
                            listOfNotNull(item.replyPreview?.let { "↪ $it" }, item.text).joinToString("\n"),
                            when (item.status) {
                                PendingMessageStatus.Sending -> "Sending…"
                                PendingMessageStatus.Sent -> "Sent"
                                // A failure shows the recorded friendlyError text, or "Not sent"
                                // when none was recorded.
                                PendingMessageStatus.Failed -> item.errorText ?: "Not sent"
                            },
                            null,
                            if (item.status == PendingMessageStatus.Failed) {
                                // Retry is offered only on Failed, using the same send action the
                                // composer builds.
                                PendingSendAction(
                                    item, textInFlight, scope, pendingMessages, messageRepository, baseUrl, chatId, refreshing, listState,
                                    messages, pendingAttachments, error,
                                )
                            } else null,
                        )
                    }
                    // Pending files come last, with a progress bar only while uploading.
                    items(pendingAttachments.value, key = { it.localId }) { item ->
                        PendingBubble(
                            item.attachment.displayName,
                            when (item.status) {
                                // Progress 0.37 reads "Uploading 37%"; toInt truncates, so 0.999
                                // reads 99%.
                                PendingAttachmentStatus.Uploading -> "Uploading ${(item.progress * 100).toInt()}%"
                                PendingAttachmentStatus.Sent -> "Uploaded"
                                PendingAttachmentStatus.Failed -> item.errorText ?: "Upload failed"
                            },
                            item.progress.takeIf { item.status == PendingAttachmentStatus.Uploading },
                            if (item.status == PendingAttachmentStatus.Failed) upload(item) else null,
                        )
                    }
                }
            }
        }
    }

    // The per-message menu. Each option receives actionTarget along with its own target holder.
    actionTarget.value?.let { message ->
        AlertDialog(
            onDismissRequest = ClearActionTargetAction(actionTarget),
            title = { Text("Message") },
            text = {
                Column {
                    TextButton(ReplyToMessageAction(message, replyTarget, actionTarget)) { Text("Reply") }
                    TextButton(ReactToMessageAction(message, reactionTarget, actionTarget)) { Text("React") }
                    TextButton(ForwardMessageAction(message, forwardTarget, actionTarget)) { Text("Forward") }
                    // The label follows the message's current pin state, so the same button pins
                    // or unpins.
                    TextButton(
                        PinMessageAction(
                            scope, actionTarget, message, messageRepository, baseUrl, chatId, refreshing, listState, messages,
                            pendingMessages, pendingAttachments, error, snackbar,
                        ),
                    ) { Text(if (message.isPinned) "Unpin" else "Pin") }
                    // Only the sender edits or deletes a message.
                    if (message.senderId == me) {
                        TextButton(EditMessageAction(message, editTarget, actionTarget)) { Text("Edit") }
                        TextButton(DeleteMessageAction(message, deleteTarget, actionTarget)) { Text("Delete", color = LanmenixDanger) }
                    }
                }
            },
            confirmButton = { TextButton(ClearActionTargetAction(actionTarget)) { Text("Close") } },
        )
    }
    // The target is cleared before the coroutine starts, so the dialog closes at once while the
    // edit and the reload that follows run in the screen scope.
    editTarget.value?.let { message ->
        EditMessageDialog(message.msgId, messageRepository.displayText(message), { editTarget.value = null }) { updated ->
            editTarget.value = null
            scope.launch {
                editMessageThenRefresh(
                    messageRepository, baseUrl, chatId, message, updated, scope, refreshing, listState, messages,
                    pendingMessages, pendingAttachments, error, snackbar,
                )
            }
        }
    }
    deleteTarget.value?.let { message ->
        AlertDialog(
            onDismissRequest = { deleteTarget.value = null },
            title = { Text("Delete message?") },
            text = { Text("It is deleted for everyone in this chat.") },
            confirmButton = {
                TextButton({
                    // Closes the confirmation first; the deletion and the reload that follows run
                    // in the screen scope.
                    deleteTarget.value = null
                    scope.launch {
                        deleteMessage(
                            scope, messageRepository, baseUrl, chatId, message, refreshing, listState, messages, pendingMessages,
                            pendingAttachments, error, snackbar,
                        )
                    }
                }) { Text("Delete", color = LanmenixDanger) }
            },
            dismissButton = { TextButton({ deleteTarget.value = null }) { Text("Cancel") } },
        )
    }
    // Reaction picker for one message. Picking an emoji closes it, then adds the reaction and
    // reloads.
    reactionTarget.value?.let { message ->
        AlertDialog(
            onDismissRequest = { reactionTarget.value = null },
            title = { Text("React") },
            text = {
                Row {
                    // One button per entry of REACTIONS.
                    REACTIONS.forEach { emoji ->
                        TextButton({
                            reactionTarget.value = null
                            scope.launch {
                                addReactionThenRefresh(
                                    messageRepository, baseUrl, chatId, message, emoji, scope, refreshing, listState, messages,
                                    pendingMessages, pendingAttachments, error, snackbar,
                                )
                            }
                        }) { Text(emoji) }
                    }
                }
            },
            confirmButton = { TextButton({ reactionTarget.value = null }) { Text("Cancel") } },
        )
    }
    // Forward targets come from loadForwardChats. While that list is empty the dialog shows only
    // Cancel.
    forwardTarget.value?.let { message ->
        AlertDialog(
            onDismissRequest = { forwardTarget.value = null },
            title = { Text("Forward to") },
            text = {
                Column {
                    forwardChats.value.forEach { chat ->
                        TextButton({
                            forwardTarget.value = null
                            // Forwarding does not reload this chat, since the copy goes to the
                            // chosen chat.
                            scope.launch { forwardMessage(messageRepository, baseUrl, chatId, message, chat, snackbar) }
                        }) { Text(chat.title) }
                    }
                }
            },
            confirmButton = { TextButton({ forwardTarget.value = null }) { Text("Cancel") } },
        )
    }
    // Lists what the last pins load returned, or a notice when that list is empty.
    if (showPins.value) {
        AlertDialog(
            onDismissRequest = { showPins.value = false },
            title = { Text("Pinned messages") },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    if (pinnedMessages.value.isEmpty()) Text("No pinned messages")
                    pinnedMessages.value.forEach { Text("${it.senderName}: ${messageRepository.displayText(it)}") }
                }
            },
            confirmButton = { TextButton({ showPins.value = false }) { Text("Close") } },
        )
    }
    // Composed on every pass so the launchers stay registered; the sheet itself shows only while
    // showPicker is true.
    AttachmentPickers(showPicker) { uri, origin, capture -> stage(uri, origin, capture) }
    // The full-screen viewer opened by openFile; closing it clears the state.
    mediaViewer.value?.let { DemoFullScreenViewer(it) { mediaViewer.value = null } }
}

/** One message: sender, forward and reply lines, the attachment, the text, then pin, time and edit marks and the reaction chips. */
@Composable
private fun MessageBubble(
    message: MessageDto,
    own: Boolean,
    text: String,
    onClick: () -> Unit,
    onReaction: (ReactionSummaryDto) -> Unit,
    attachment: @Composable () -> Unit,
) {
    // Own messages align to the end and others to the start.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (own) Alignment.End else Alignment.Start) {
        // Tapping is disabled on deleted messages, so they never open the action menu. The width
        // is capped at 320 dp.
        Surface(
            Modifier.widthIn(max = 320.dp).clickable(enabled = !message.isDeleted, onClick = onClick),
            shape = RoundedCornerShape(16.dp),
            color = if (own) LanmenixBlue else LanmenixSurface,
            contentColor = if (own) LanmenixBlack else LanmenixTextPrimary,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                // The sender's name is shown only on other people's messages.
                if (!own) Text(message.senderName, style = MaterialTheme.typography.labelMedium)
                message.forwardPreview?.let { Text("Forwarded from ${it.senderName} · ${it.chatTitle}", style = MaterialTheme.typography.bodySmall) }
                // The quoted message shows "Message deleted" once its original is gone, and is cut
                // to two lines.
                message.replyPreview?.let {
                    Text(
                        "↪ ${it.senderName}: ${if (it.isDeleted) "Message deleted" else it.textPreview}",
                        style = MaterialTheme.typography.bodySmall,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
                // The attachment slot comes before the text; it is empty for plain messages.
                attachment()
                // Empty text draws nothing, and a deleted message's text is set in italics.
                if (text.isNotEmpty()) Text(text, fontStyle = if (message.isDeleted) FontStyle.Italic else null)
                // Null parts are dropped before joining, so a pinned, edited message reads "Pinned
                // · <time> · edited" and a plain one shows only the time.
                Text(
                    listOfNotNull("Pinned".takeIf { message.isPinned }, formatAttachmentDate(message.timestamp), message.editedAt?.let { "edited" }).joinToString(" · "),
                    style = MaterialTheme.typography.labelSmall,
                )
            }
        }
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            // A chip is selected when the reaction includes mine, and tapping it passes that
            // reaction to onReaction.
            message.reactions.forEach { reaction ->
                FilterChip(selected = reaction.reactedByMe, onClick = { onReaction(reaction) }, label = { Text("${reaction.emoji} ${reaction.count}") })
            }
        }
    }
}

/** A message or file of this device that the server has not confirmed yet, with Retry once it failed. */
@Composable
private fun PendingBubble(text: String, status: String, progress: Float?, onRetry: (() -> Unit)?) {
    // Pending items are always this device's own, so they align to the end.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        Surface(
            Modifier.widthIn(max = 320.dp),
            shape = RoundedCornerShape(16.dp),
            color = LanmenixBlue.copy(alpha = 0.6f),
            contentColor = LanmenixBlack,
        ) {
            Column(Modifier.padding(horizontal = 12.dp, vertical = 8.dp)) {
                Text(text)
                // The progress bar shows only when a value is given, which happens only for
                // uploads in progress.
                progress?.let { LinearProgressIndicator(progress = { it }, modifier = Modifier.fillMaxWidth().padding(vertical = 4.dp)) }
                Text(status, style = MaterialTheme.typography.labelSmall)
            }
        }
        // Retry appears only when the caller supplies an action for it.
        if (onRetry != null) TextButton(onRetry) { Text("Retry") }
    }
}
