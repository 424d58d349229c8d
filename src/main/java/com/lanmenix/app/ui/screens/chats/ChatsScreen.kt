/*
 * Shows the user's chat list: it fetches chat summaries from the server, then filters and orders
 * them with per-chat settings kept in ChatListPreferences (hidden, pinned, muted, folder).
 * ChatsScreen owns the list, loading, error and a `version` counter. Each ChatCard writes its
 * changes straight to the preferences and then calls back to bump `version`, which reloads the
 * list and recomputes the folder filter. Leaving a chat goes through OrganizationRepository and
 * removes the chat locally without a reload. The add button opens a dialog that hands off to the
 * caller's navigation callbacks.
 */
package com.lanmenix.app.ui.screens.chats

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyRow
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material.icons.filled.Search
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.FilterChip
import androidx.compose.material3.FloatingActionButton
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.ChatSummaryDto
import com.lanmenix.app.data.local.ChatListPreferences
import com.lanmenix.app.data.repository.ChatRepository
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.i18n.AppLanguage
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.components.ChatAvatar
import com.lanmenix.app.ui.components.EmptyState
import com.lanmenix.app.ui.components.MetadataText
import com.lanmenix.app.ui.components.LanmenixLogo
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixSurfaceAlt
import kotlinx.coroutines.launch

/**
 * Any change to `realtimeTick` or `baseUrl` triggers a fresh load, so the caller can force a
 * refresh by incrementing the tick.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun ChatsScreen(
    baseUrl: String, contentPadding: PaddingValues, realtimeTick: Int = 0,
    onOpenChat: (ChatSummaryDto) -> Unit, onOpenColleagues: () -> Unit,
    onCreateGroup: () -> Unit, onCreateChannel: () -> Unit
) {
    val context = LocalContext.current; val language = LocalLanguage.current
    // Wrapped in remember so storage, repositories and preferences are built once per composition
    // and shared with every card.
    val storage = remember { SecureTokenStorage(context) }
    val repo = remember { ChatRepository(storage) }
    val organizationRepo = remember { OrganizationRepository(context, storage) }
    val prefs = remember { ChatListPreferences(context) }
    val scope = rememberCoroutineScope()
    var chats by remember { mutableStateOf<List<ChatSummaryDto>>(emptyList()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var createMenu by remember { mutableStateOf(false) }
    var selectedFolder by remember { mutableStateOf("Все") }
    // Holds no data and is only incremented; its value is a key for the reload effect and for the
    // filter, so pinning, muting, foldering or hiding a chat shows up at once.
    var version by remember { mutableIntStateOf(0) }
    // Each call starts its own coroutine, so the refresh button and the effect can overlap;
    // whichever finishes last sets `chats`.
    fun load() {
        scope.launch {
            loading = true
            // On failure the previous list stays on screen and only `error` changes; an exception
            // with no message sets `error` to null, so no error text appears.
            runCatching { repo.getChats(baseUrl) }.onSuccess {
                // Hidden chats are dropped, pinned chats come first
                chats = it.filter { chat -> !prefs.hidden(chat.chatId) }
                    .sortedWith(compareByDescending<ChatSummaryDto> { chat -> prefs.pinned(chat.chatId) }.thenByDescending { chat -> chat.lastMessageTime })
                error = null
            }.onFailure { error = it.message }
            // Reached after both success and failure, so the spinner cannot stay on after an
            // error.
            loading = false
        }
    }
    // Restarts whenever any key changes; bumping `version` from a card therefore refetches from
    // the server rather than just re-sorting in place.
    LaunchedEffect(baseUrl, realtimeTick, version) { load() }
    Box(Modifier.fillMaxSize().background(LanmenixBlack).padding(contentPadding)) {
        Column(Modifier.fillMaxSize()) {
            Row(Modifier.fillMaxWidth().padding(horizontal = 20.dp, vertical = 14.dp), verticalAlignment = Alignment.CenterVertically) {
                LanmenixLogo(Modifier.width(132.dp), true); Spacer(Modifier.weight(1f))
                // Reloads directly without touching `version`, so the folder filter is only
                // recomputed if the fetched list differs.
                IconButton(onClick = ::load) { Icon(Icons.Filled.Refresh, null) }
                IconButton(onClick = onOpenColleagues) { Icon(Icons.Filled.Search, null) }
            }
            // "Все" is the catch-all and shows every loaded chat. The other labels are compared as
            // plain strings against prefs.folder, so they must match the names the folder dialog
            // in ChatCard writes.
            val folders = listOf("Все", "Работа", "Важное", "Личное")
            LazyRow(Modifier.fillMaxWidth(), contentPadding = PaddingValues(horizontal = 16.dp, vertical = 4.dp), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                items(folders) { folder ->
                    FilterChip(selectedFolder == folder, { selectedFolder = folder }, label = { Text(folder) })
                }
            }
            // The preference reads are not Compose state, so `version` is a key here so that a
            // folder change recomputes the filter.
            val filtered = remember(chats, selectedFolder, version) {
                if (selectedFolder == "Все") chats else chats.filter { prefs.folder(it.chatId) == selectedFolder }
            }
            error?.let { Text(it, color = MaterialTheme.colorScheme.error, modifier = Modifier.padding(horizontal = 20.dp)) }
            // The spinner appears only when there is nothing to show; a refresh over an existing
            // list happens without an indicator.
            if (loading && filtered.isEmpty()) Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator() }
            else if (filtered.isEmpty()) EmptyState(
                if (selectedFolder == "Все") tr(language, "No chats available", "Нет доступных чатов", "Chatlar yo‘q") else tr(language, "This folder is empty", "В этой папке пока нет чатов", "Bu jildda chatlar yo‘q"),
                if (selectedFolder == "Все") tr(language, "Use + to start a conversation.", "Нажмите +, чтобы начать диалог.", "+ orqali suhbat boshlang.") else tr(language, "Add chats through the three-dot menu.", "Добавьте чаты через меню с тремя точками.", "Chatlarni uch nuqta menyusi orqali qo‘shing."),
                modifier = Modifier.weight(1f)
            )
            else LazyColumn(Modifier.weight(1f), contentPadding = PaddingValues(16.dp), verticalArrangement = Arrangement.spacedBy(10.dp)) {
                // Keying by chatId keeps each card's open-menu and dialog state with its chat when
                // pinning reorders the list; Compose rejects duplicate keys, so chatIds must be
                // unique.
                items(filtered, key = { it.chatId }) { chat ->
                    ChatCard(chat, organizationRepo, baseUrl, language, prefs, { onOpenChat(chat) }, { version += 1 }) {
                        // On success the chat is removed from the current list right away rather
                        // than waiting for a reload.
                        scope.launch {
                            runCatching { organizationRepo.leaveManagedChat(baseUrl, chat.chatId) }
                                .onSuccess { chats = chats.filter { c -> c.chatId != chat.chatId } }
                                .onFailure { error = it.message }
                        }
                    }
                }
            }
        }
        FloatingActionButton({ createMenu = true }, Modifier.align(Alignment.BottomEnd).padding(20.dp), containerColor = LanmenixBlue) {
            Icon(Icons.Filled.Add, "", tint = LanmenixBlack)
        }
    }
    // The confirm slot is empty, so the dialog closes only by dismissal or by choosing an option.
    // Each option closes the dialog before navigating.
    if (createMenu) AlertDialog(
        { createMenu = false }, confirmButton = {}, title = { Text(tr(language, "New conversation", "Новый диалог", "Yangi suhbat")) },
        text = { Column {
            TextButton({ createMenu = false; onOpenColleagues() }) { Text(tr(language, "Direct chat", "Диалог", "Suhbat")) }
            TextButton({ createMenu = false; onCreateGroup() }) { Text(tr(language, "Group", "Группа", "Guruh")) }
            TextButton({ createMenu = false; onCreateChannel() }) { Text(tr(language, "Channel", "Канал", "Kanal")) }
        } }
    )
}

/**
 * Shows one chat row with a menu of local actions. Pinned, muted and folder are read from
 * preferences at composition; after a change, `onChanged` makes the parent recompose so the row
 * shows the new values.
 */
@Composable private fun ChatCard(
    chat: ChatSummaryDto, repository: OrganizationRepository, baseUrl: String, language: AppLanguage,
    prefs: ChatListPreferences, onOpen: () -> Unit, onChanged: () -> Unit, onLeave: () -> Unit
) {
    var menu by remember { mutableStateOf(false) }
    var folderDialog by remember { mutableStateOf(false) }
    var leaveConfirm by remember { mutableStateOf(false) }
    val pinned = prefs.pinned(chat.chatId)
    val muted = prefs.muted(chat.chatId)
    val folder = prefs.folder(chat.chatId)
    Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(20.dp)).background(LanmenixSurfaceAlt)
        .clickable(onClick = onOpen).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically) {
        // Only whether an avatar update time exists is passed to ChatAvatar, not the time itself.
        ChatAvatar(repository, baseUrl, chat.chatId, chat.type, chat.avatarUpdatedAt != null, 54.dp, title = chat.title, peerUserId = chat.peerId)
        Spacer(Modifier.width(13.dp))
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (pinned) { Icon(Icons.Outlined.PushPin, null, Modifier.size(16.dp), tint = LanmenixBlue) }
                Text(chat.title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
            // For example, type "group" with a null role renders as "Group • member".
            MetadataText("${chat.type.replaceFirstChar { it.uppercase() }} • ${chat.role ?: "member"}")
            // Chats with no folder get no folder line.
            folder?.let { MetadataText("📁 $it") }
        }
        Box {
            IconButton({ menu = true }) { Icon(Icons.Filled.MoreVert, null) }
            DropdownMenu(menu, { menu = false }) {
                // Writes the inverse of the value read at composition, then asks the parent to
                // reload so the pin order is reapplied.
                DropdownMenuItem({ Text(if (pinned) tr(language, "Unpin", "Открепить", "Ajratish") else tr(language, "Pin", "Закрепить", "Mahkamlash")) }, { prefs.setPinned(chat.chatId, !pinned); menu = false; onChanged() })
                DropdownMenuItem({ Text(if (muted) tr(language, "Unmute", "Включить уведомления", "Bildirishnomalar") else tr(language, "Mute", "Выключить уведомления", "Bildirishnomasiz")) }, { prefs.setMuted(chat.chatId, !muted); menu = false; onChanged() })
                DropdownMenuItem({ Text(tr(language, "Folder", "Папка", "Jild")) }, { menu = false; folderDialog = true })
                // The chat stays visible until the reload from `onChanged`, whose load filter then
                // drops it.
                DropdownMenuItem({ Text(tr(language, "Hide from list", "Скрыть из списка", "Ro‘yxatdan yashirish")) }, { prefs.hide(chat.chatId); menu = false; onChanged() })
                // Leaving runs only through the confirmation dialog below, never directly from the
                // menu.
                DropdownMenuItem({ Text(tr(language, "Leave", "Покинуть", "Chiqish"), color = MaterialTheme.colorScheme.error) }, { menu = false; leaveConfirm = true })
            }
        }
    }
    // The confirm button clears the folder by storing null, so the chat appears only under "Все".
    if (folderDialog) AlertDialog({ folderDialog = false }, confirmButton = {
        TextButton({ prefs.setFolder(chat.chatId, null); folderDialog = false; onChanged() }) { Text(tr(language, "No folder", "Без папки", "Jildsiz")) }
    }, title = { Text(tr(language, "Chat folder", "Папка чатов", "Chat jildi")) }, text = { Column {
        // These names must stay identical to the filter chips in ChatsScreen, or foldered chats
        // match no chip.
        listOf("Работа", "Важное", "Личное").forEach { name -> TextButton({ prefs.setFolder(chat.chatId, name); folderDialog = false; onChanged() }) { Text(name) } }
    } })
    // Only the confirm button calls onLeave; dismissing or cancelling just closes the dialog.
    if (leaveConfirm) AlertDialog({ leaveConfirm = false }, title = { Text(tr(language, "Confirm action", "Подтвердите действие", "Amalni tasdiqlang")) },
        text = { Text(tr(language, "This chat will disappear from your list.", "Чат исчезнет из вашего списка.", "Chat ro‘yxatdan yo‘qoladi.")) },
        confirmButton = { TextButton({ leaveConfirm = false; onLeave() }) { Text(tr(language, "Leave", "Покинуть", "Chiqish")) } },
        dismissButton = { TextButton({ leaveConfirm = false }) { Text(tr(language, "Cancel", "Отмена", "Bekor")) } })
}
