/*
 * Shows one chat's information screen. It loads the chat details, the pending invitations (for
 * managers only) and the viewer's mute setting, then lets managers edit the title, description,
 * avatar and participant roles, remove participants and cancel invitations, while any viewer can
 * change muting. All state lives in remembered Compose variables that the load routine and every
 * action share. Each action runs in the screen's coroutine scope, raises isSaving, clears error,
 * and on success writes the server's reply back into that state. isLoading outranks everything
 * else, so any call to load swaps the list for a spinner until the fetch ends.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Delete
import androidx.compose.material.icons.filled.MoreVert
import androidx.compose.material.icons.filled.Notifications
import androidx.compose.material.icons.filled.NotificationsOff
import androidx.compose.material.icons.filled.PersonAdd
import androidx.compose.material.icons.filled.PhotoCamera
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.lanmenix.app.data.api.dto.ChatDetailsDto
import com.lanmenix.app.data.api.dto.ChatMemberDto
import com.lanmenix.app.data.api.dto.InvitationDto
import com.lanmenix.app.data.repository.NotificationRepository
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.components.ChatAvatar
import com.lanmenix.app.ui.components.LanmenixPanel
import com.lanmenix.app.ui.components.RoleBadge
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixDanger
import com.lanmenix.app.ui.theme.LanmenixTextMuted
import com.lanmenix.app.ui.theme.LanmenixTextPrimary
import com.lanmenix.app.ui.theme.LanmenixTextSecondary
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.launch

/**
 * baseUrl and chatId are passed unchanged to every repository call on this screen; onBack and
 * onAddMembers hand navigation back to the caller.
 */
@Composable
fun ChatInfoScreen(
    baseUrl: String,
    chatId: String,
    repository: OrganizationRepository,
    onBack: () -> Unit,
    onAddMembers: () -> Unit
) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so the same storage instance survives recomposition; the current user is still
    // read from it on every recomposition.
    val storage = remember { SecureTokenStorage(context) }
    // Used only to hide the participant actions menu on the viewer's own row.
    val currentUserId = storage.currentUser()?.userId ?: ""
    val notificationRepository = remember { NotificationRepository(context, storage) }
    // Holds the raw value from the notification preferences: null means notifications are active,
    // "forever" means a permanent mute, and anything else is treated as an offset timestamp.
    var mutedUntil by remember { mutableStateOf<String?>(null) }
    // Stays null until a load succeeds; a failed first load leaves it null, which selects the
    // error-only branch below.
    var details by remember { mutableStateOf<ChatDetailsDto?>(null) }
    var pending by remember { mutableStateOf<List<InvitationDto>>(emptyList()) }
    // title and description are editable copies kept apart from details, so typing does not change
    // the header until the server returns saved values.
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var isLoading by remember { mutableStateOf(true) }
    // Disables the text fields and the Save button while any request started here is in flight.
    var isSaving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Holds the userId whose participant menu is open; a single value means at most one such menu
    // is open at a time.
    var roleMenuFor by remember { mutableStateOf<String?>(null) }
    var muteMenuVisible by remember { mutableStateOf(false) }
    // A non-null member opens the removal confirmation dialog drawn after the main column.
    var removeTarget by remember { mutableStateOf<ChatMemberDto?>(null) }

    // Runs the requests one after another inside a single runCatching: if any of them throws, none
    // of the results is applied and the previously loaded state stays on screen with the new error
    // message.
    fun load() {
        scope.launch {
            isLoading = true
            error = null
            runCatching {
                val loaded = repository.details(baseUrl, chatId)
                // Pending invitations are only fetched for the owner and admins
                val invitations = if (loaded.role == "owner" || loaded.role == "admin") {
                    repository.pendingInvitations(baseUrl, chatId)
                } else {
                    emptyList()
                }
                val preferences = notificationRepository.chatPreferences(baseUrl, chatId)
                // The Triple is built only after all three requests succeed, so state is written
                // in one step and never partly.
                Triple(loaded, invitations, preferences.mutedUntil)
            }.onSuccess { (loaded, invitations, muted) ->
                details = loaded
                pending = invitations
                // Reseeding the edit fields here replaces any unsaved text on every reload,
                // including the reload after a participant is removed.
                title = loaded.title
                description = loaded.description
                mutedUntil = muted
            }.onFailure {
                // Drawn inside the details list, or on its own when no details were ever loaded.
                error = it.message ?: "Cannot load chat information"
            }
            // Cleared after both success and failure, which lets the when below move on to either
            // the list or the error text.
            isLoading = false
        }
    }

    // Keyed on chatId, so the load runs on first composition and again whenever a different chat
    // id arrives.
    LaunchedEffect(chatId) { load() }
    // GetContent hands back a content Uri, or null when the picker is dismissed, in which case
    // nothing happens.
    val avatarPicker = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { uri ->
        if (uri != null) {
            scope.launch {
                isSaving = true
                error = null
                // The reply is a fresh details object that replaces the current one.
                runCatching { repository.uploadAvatar(baseUrl, chatId, uri, null, context.cacheDir) }
                    .onSuccess { updated ->
                        details = updated
                        // Unlike the Save action, an avatar upload also resets the title and
                        // description fields to the server's values, discarding unsaved edits.
                        title = updated.title
                        description = updated.description
                    }
                    .onFailure { error = it.message ?: "Cannot upload chat avatar" }
                isSaving = false
            }
        }
    }

    // Closes the mute menu first, sends the chosen value, and stores whatever mutedUntil the reply
    // carries, so the label follows the server's answer rather than the value that was sent.
    fun updateMute(until: String) {
        scope.launch {
            muteMenuVisible = false
            isSaving = true
            error = null
            runCatching {
                notificationRepository.updateChatPreferences(baseUrl, chatId, until)
            }.onSuccess { mutedUntil = it.mutedUntil }
                .onFailure { error = it.message ?: "Cannot update chat notifications" }
            isSaving = false
        }
    }

    // Recomputed on every recomposition from the loaded role and false while details is null. It
    // gates the avatar button, field editing, Save, the participant menus and the Invitations
    // section.
    val manager = details?.role == "owner" || details?.role == "admin"

    // The header row stays visible in every state, and only the area below it switches between
    // spinner, error text and list.
    Column(Modifier.fillMaxSize().background(LanmenixBlack).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back") }
            Spacer(Modifier.width(8.dp))
            SectionHeader("Chat information", "Participants, roles, invitations and notifications")
        }
        when {
            // Both the spinner box and the LazyColumn take weight(1f) to fill the height under the
            // header; because isLoading is checked first, a reload hides the list even when
            // details already exist.
            isLoading -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LanmenixBlue)
            }
            // A failed first load has no details to list, so its message is shown on its own.
            details == null -> error?.let { Text(it, color = LanmenixDanger, fontSize = 13.sp, fontWeight = FontWeight.SemiBold) }
            else -> {
                // A snapshot for this composition.
                val chat = details!!
                LazyColumn(
                    modifier = Modifier.weight(1f),
                    verticalArrangement = Arrangement.spacedBy(10.dp)
                ) {
                    item {
                        LanmenixPanel {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Box {
                                    // The header avatar and title read from details, so they show
                                    // the last server values and not the text being edited below.
                                    ChatAvatar(repository, baseUrl, chatId, chat.type, chat.avatarUpdatedAt != null, 72.dp, title = chat.title)
                                    if (manager) {
                                        // Overlaid on the avatar's bottom-right corner and offered
                                        // only to managers; any image MIME type is accepted by the
                                        // picker.
                                        IconButton(
                                            onClick = { avatarPicker.launch("image/*") },
                                            modifier = Modifier.align(Alignment.BottomEnd)
                                        ) {
                                            Icon(Icons.Default.PhotoCamera, "Change avatar")
                                        }
                                    }
                                }
                                Spacer(Modifier.width(12.dp))
                                RoleBadge(chat.role)
                            }
                            Spacer(Modifier.height(12.dp))
                            Text(
                                chat.title,
                                color = LanmenixTextPrimary,
                                fontSize = 22.sp,
                                fontWeight = FontWeight.ExtraBold
                            )
                            // The description line and its spacer are skipped for blank
                            // descriptions, so the panel does not leave an empty gap.
                            if (chat.description.isNotBlank()) {
                                Spacer(Modifier.height(6.dp))
                                Text(chat.description, color = LanmenixTextSecondary)
                            }
                        }
                    }
                    item { Spacer(Modifier.height(2.dp)) }
                    item {
                        LanmenixPanel {
                            // Editable only by managers and only while no request is saving; for
                            // other roles the fields simply display the loaded values.
                            OutlinedTextField(
                                value = title,
                                onValueChange = { title = it },
                                enabled = manager && !isSaving,
                                label = { Text("Title") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            Spacer(Modifier.height(8.dp))
                            OutlinedTextField(
                                value = description,
                                onValueChange = { description = it },
                                enabled = manager && !isSaving,
                                label = { Text("Description") },
                                modifier = Modifier.fillMaxWidth()
                            )
                            if (manager) {
                                Spacer(Modifier.height(10.dp))
                                Button(
                                    onClick = {
                                        scope.launch {
                                            isSaving = true
                                            error = null
                                            runCatching {
                                                // Sends the current field text. On success only
                                                // details is replaced, so the fields keep exactly
                                                // what was typed.
                                                repository.updateChat(baseUrl, chatId, title, description)
                                            }.onSuccess { updated -> details = updated }
                                                .onFailure { error = it.message ?: "Cannot save chat" }
                                            isSaving = false
                                        }
                                    },
                                    enabled = !isSaving,
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    Text("Save")
                                }
                            }
                            Spacer(Modifier.height(10.dp))
                            // Shown to every role, not only managers; the invite flow itself is
                            // left to the caller through onAddMembers.
                            Button(onClick = onAddMembers, modifier = Modifier.fillMaxWidth()) {
                                Icon(Icons.Default.PersonAdd, null)
                                Spacer(Modifier.width(6.dp))
                                Text("Invite participants")
                            }
                        }
                    }
                    item {
                        // A local copy lets the when below smart-cast the value to a non-null
                        // String in its last branch.
                        val muted = mutedUntil
                        LanmenixPanel {
                            Text("Notifications for this chat", color = LanmenixTextPrimary, fontWeight = FontWeight.ExtraBold)
                            Spacer(Modifier.height(4.dp))
                            Text(
                                text = when (muted) {
                                    null -> "Notifications are active."
                                    "forever" -> "This chat is permanently muted."
                                    else -> runCatching {
                                        "Muted until ${DateTimeFormatter.ofPattern("d MMM HH:mm").format(OffsetDateTime.parse(muted).atZoneSameInstant(ZoneId.systemDefault()))}."
                                    }.getOrElse { "Notifications are muted." }
                                },
                                color = LanmenixTextSecondary,
                                fontSize = 13.sp
                            )
                            Spacer(Modifier.height(10.dp))
                            Box {
                                Button(
                                    onClick = { muteMenuVisible = true },
                                    modifier = Modifier.fillMaxWidth()
                                ) {
                                    // The icon and the button label both switch on whether any
                                    // mute value is present at all.
                                    Icon(
                                        if (muted == null) Icons.Default.Notifications else Icons.Default.NotificationsOff,
                                        null
                                    )
                                    Spacer(Modifier.width(6.dp))
                                    Text(if (muted == null) "Manage notifications" else "Change notification mute")
                                }
                                DropdownMenu(
                                    expanded = muteMenuVisible,
                                    onDismissRequest = { muteMenuVisible = false }
                                ) {
                                    DropdownMenuItem(
                                        text = { Text("Enable notifications") },
                                        onClick = { updateMute("unmuted") }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Mute for 1 hour") },
                                        onClick = { updateMute(OffsetDateTime.now().plusHours(1).toString()) }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Mute for 8 hours") },
                                        onClick = { updateMute(OffsetDateTime.now().plusHours(8).toString()) }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Mute for 24 hours") },
                                        onClick = { updateMute(OffsetDateTime.now().plusDays(1).toString()) }
                                    )
                                    DropdownMenuItem(
                                        text = { Text("Mute for 1 week") },
                                        onClick = { updateMute(OffsetDateTime.now().plusWeeks(1).toString()) }
                                    )
                                    // This sends the same "forever" string that the label's when
                                    // checks for.
                                    DropdownMenuItem(
                                        text = { Text("Mute forever") },
                                        onClick = { updateMute("forever") }
                                    )
                                }
                            }
                        }
                    }
                    // The error item sits between the notifications panel and the chat facts. It
                    // is present whenever error is set, which covers action failures and reload
                    // failures while earlier details are still shown.
                    error?.let { message ->
                        item {
                            Text(
                                message,
                                color = LanmenixDanger,
                                modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
                                fontSize = 13.sp,
                                fontWeight = FontWeight.SemiBold
                            )
                        }
                    }
                    item {
                        LanmenixPanel {
                            // Each pair becomes a label and value row. People shows member count
                            // over capacity, e.g. 3 members with maxMembers 50 reads "3/50".
                            // Created swaps the T and keeps 16 characters of the ISO string,
                            // giving yyyy-MM-dd HH:mm in the string's own offset with no zone
                            // conversion.
                            listOf(
                                "People" to "${chat.members.size}/${chat.maxMembers}",
                                "Created" to chat.createdAt.replace('T', ' ').take(16),
                                "By" to chat.createdByUsername
                            ).forEach { (label, value) ->
                                Row(Modifier.padding(vertical = 3.dp), verticalAlignment = Alignment.CenterVertically) {
                                    Text(label, color = LanmenixTextMuted, modifier = Modifier.width(90.dp), fontWeight = FontWeight.Bold)
                                    Text(value, color = LanmenixTextSecondary, modifier = Modifier.weight(1f))
                                }
                            }
                        }
                    }
                    // Rows are keyed by userId, and LazyColumn requires keys to be unique within
                    // the list, so each member must appear only once.
                    items(chat.members, key = { it.userId }) { member ->
                        LanmenixPanel {
                            Row(verticalAlignment = Alignment.CenterVertically) {
                                Column(Modifier.weight(1f)) {
                                    Text(member.username, color = LanmenixTextPrimary, fontWeight = FontWeight.Bold)
                                    Text(
                                        "Joined ${member.joinedAt.orEmpty().replace('T', ' ').take(16)}",
                                        color = LanmenixTextSecondary,
                                        fontSize = 12.sp
                                    )
                                }
                                RoleBadge(member.role)
                                // Managers get the actions menu on every participant row except
                                // their own.
                                if (manager && member.userId != currentUserId) {
                                    Box {
                                        IconButton(onClick = { roleMenuFor = member.userId }) {
                                            Icon(Icons.Default.MoreVert, "Participant actions")
                                        }
                                        DropdownMenu(
                                            expanded = roleMenuFor == member.userId,
                                            onDismissRequest = { roleMenuFor = null }
                                        ) {
                                            // One menu item per role enum entry, labelled "Admin"
                                            // for the Admin entry and "Member" for every other
                                            // entry.
                                            OrganizationRoleUi.entries.forEach { role ->
                                                DropdownMenuItem(
                                                    text = { Text(if (role == OrganizationRoleUi.Admin) "Admin" else "Member") },
                                                    onClick = {
                                                        scope.launch {
                                                            isSaving = true
                                                            error = null
                                                            runCatching {
                                                                // Sends the role's wire value, and the returned
                                                                // details replace state so the badge updates from
                                                                // the server's reply.
                                                                repository.updateRole(baseUrl, chatId, member.userId, role.wireValue)
                                                            }.onSuccess { updated -> details = updated }.onFailure { error = it.message ?: "Cannot update participant role" }
                                                            // The menu closes only after the request finishes,
                                                            // whether it succeeded or failed.
                                                            roleMenuFor = null
                                                            isSaving = false
                                                        }
                                                    }
                                                )
                                            }
                                            DropdownMenuItem(
                                                text = { Text("Remove", color = LanmenixDanger) },
                                                leadingIcon = { Icon(Icons.Default.Delete, null, tint = LanmenixDanger) },
                                                onClick = { removeTarget = member }
                                            )
                                        }
                                    }
                                }
                            }
                        }
                    }
                    // The Invitations section appears only for managers, matching load, which
                    // fetches invitations only for the owner and admin roles.
                    if (manager) {
                        item {
                            Row(Modifier.fillMaxWidth().padding(top = 8.dp), verticalAlignment = Alignment.CenterVertically) {
                                Text("Invitations", color = LanmenixTextPrimary, fontSize = 18.sp, fontWeight = FontWeight.ExtraBold)
                                Spacer(Modifier.weight(1f))
                                // The large corner radius turns the count badge into a pill shape
                                // whatever its width.
                                Surface(color = LanmenixBlue.copy(alpha = 0.16f), shape = RoundedCornerShape(999.dp)) {
                                    Text(
                                        "${pending.size} pending",
                                        color = LanmenixBlue,
                                        modifier = Modifier.padding(horizontal = 10.dp, vertical = 4.dp),
                                        fontSize = 12.sp,
                                        fontWeight = FontWeight.Bold
                                    )
                                }
                            }
                        }
                        // An empty list shows a placeholder panel instead of keyed rows; keys come
                        // from inviteId, which must be unique.
                        if (pending.isEmpty()) item {
                            LanmenixPanel {
                                Text("No pending invitations", color = LanmenixTextSecondary)
                            }
                        }
                        else items(pending, key = { it.inviteId }) { invitation ->
                            LanmenixPanel {
                                Row(verticalAlignment = Alignment.CenterVertically) {
                                    Column(Modifier.weight(1f)) {
                                        // inviteeUsername may be null, in which case the name line
                                        // is left blank.
                                        Text(invitation.inviteeUsername.orEmpty(), color = LanmenixTextPrimary, fontWeight = FontWeight.Bold)
                                        Text(
                                            "Invited by ${invitation.inviterUsername}; expires ${invitation.expiresAt.replace('T', ' ').take(16)}",
                                            color = LanmenixTextSecondary,
                                            fontSize = 12.sp
                                        )
                                    }
                                    RoleBadge(invitation.role)
                                    TextButton(onClick = {
                                        scope.launch {
                                            isSaving = true
                                            error = null
                                            runCatching {
                                                // A successful revoke drops that inviteId from the
                                                // local list without reloading, so the pending count
                                                // badge falls at once.
                                                repository.revoke(baseUrl, chatId, invitation.inviteId)
                                            }.onSuccess {
                                                pending = pending.filterNot { it.inviteId == invitation.inviteId }
                                            }.onFailure { error = it.message ?: "Cannot cancel invitation" }
                                            isSaving = false
                                        }
                                    }) { Text("Cancel") }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Drawn outside the main column and shown whenever removeTarget is set, whatever state the
    // list is in.
    removeTarget?.let { member ->
        AlertDialog(
            onDismissRequest = { removeTarget = null },
            confirmButton = {
                TextButton(onClick = {
                    removeTarget = null
                    scope.launch {
                        // The target was cleared just before this coroutine started, so the dialog
                        // closes at once while the captured member is still used for the request.
                        isSaving = true
                        error = null
                        // Success triggers a full load to refetch the members, counts and
                        // invitations. load launches its own coroutine, so isSaving drops before
                        // that reload ends, while its spinner covers the list.
                        runCatching { repository.removeMember(baseUrl, chatId, member.userId) }
                            .onSuccess { load() }
                            .onFailure { error = it.message ?: "Cannot remove participant" }
                        isSaving = false
                    }
                }) { Text("Remove") }
            },
            dismissButton = { TextButton(onClick = { removeTarget = null }) { Text("Cancel") } },
            title = { Text("Remove ${member.username}?") },
            text = {
                Text("This revokes the participant access and rotates the organization chat key.")
            }
        )
    }
}
