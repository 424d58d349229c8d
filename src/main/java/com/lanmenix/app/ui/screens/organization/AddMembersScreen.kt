/*
 * Renders a screen for inviting colleagues to a chat or channel. It loads the chat's details, its
 * pending invitations and a colleague search result, hides anyone already a member or already
 * invited, and lets the user tick people and pick an invitation role. All state lives in
 * remembered Compose state objects that the load coroutine, the list and the send button share.
 * The load runs whenever chatId changes and again on each Search tap. Sending passes the loading,
 * error, selection and role states to inviteSelectedMembers on the same coroutine scope.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.ChatDetailsDto
import com.lanmenix.app.data.api.dto.InvitationDto
import com.lanmenix.app.data.api.dto.OrganizationUserDto
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.components.PrimaryBlueButton
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixTextSecondary
import kotlinx.coroutines.launch

@Composable
fun AddMembersScreen(
    baseUrl: String,
    chatId: String,
    repository: OrganizationRepository,
    onBack: () -> Unit
) {
    val scope = rememberCoroutineScope()
    val details = remember { mutableStateOf<ChatDetailsDto?>(null) }
    val pending = remember { mutableStateOf<List<InvitationDto>>(emptyList()) }
    val people = remember { mutableStateOf<List<OrganizationUserDto>>(emptyList()) }
    val selected = remember { mutableStateOf<Set<String>>(emptySet()) }
    val role = remember { mutableStateOf("member") }
    val query = remember { mutableStateOf("") }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }

    // The three repository calls run one after another inside a single runCatching. If any of them
    // fails, details, pending and people keep their old values and only the error message is set,
    // falling back to fixed text when the exception has no message.
    fun load() = scope.launch {
        loading.value = true
        error.value = null
        runCatching {
            val loaded = repository.details(baseUrl, chatId)
            val invitations = repository.pendingInvitations(baseUrl, chatId)
            val users = repository.colleagues(baseUrl, query.value.trim())
            Triple(loaded, invitations, users)
        }.onSuccess { (loaded, invites, users) ->
            details.value = loaded
            pending.value = invites
            // Channels don't offer "member" (see roles below), so a default "member" becomes
            // "reader" once the chat is known to be a channel. Any other choice, such as "admin",
            // is kept.
            role.value = if (loaded.type == "channel" && role.value == "member") "reader" else role.value
            val existingMembers = loaded.members.map { it.userId }.toSet()
            val pendingInvitees = invites.mapNotNull { it.inviteeUserId }.toSet()
            // Example: the search returns users A, B and C, A is already a member, and C has a
            // pending invitation with inviteeUserId C. Only B is listed. Invitations with a null
            // inviteeUserId exclude no one.
            people.value = users.filterNot { it.userId in existingMembers || it.userId in pendingInvitees }
            // Keep selections only for people who are still eligible.
            selected.value = selected.value.intersect(people.value.map { it.userId }.toSet())
        }.onFailure { error.value = it.message ?: "Cannot load colleagues" }
        // This is reached after either outcome, so the spinner clears after a failed load as well
        // as a successful one.
        loading.value = false
    }

    // Keyed on chatId, so a different chat id starts a fresh load. The search uses whatever is in
    // the query field at that moment, initially empty, trimmed before the call.
    LaunchedEffect(chatId) { load() }

    // Until details arrive, the type is unknown and all three roles are offered.
    val roles = if (details.value?.type == "channel") listOf("admin", "reader") else listOf("admin", "member", "reader")

    Column(Modifier.fillMaxSize().background(LanmenixBlack).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Text("←") }
            Spacer(Modifier.width(8.dp))
            SectionHeader("Invite colleagues", "They join only after accepting the invitation.")
        }
        Spacer(Modifier.height(10.dp))
        Text("Invitation role", style = MaterialTheme.typography.labelLarge)
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            roles.forEach { value ->
                OutlinedButton(onClick = { role.value = value }, enabled = role.value != value) { Text(value) }
            }
        }
        Text("Accepted participants must open LANMENIX v1.4 once to publish an active E2EE device bundle.", color = LanmenixTextSecondary, style = MaterialTheme.typography.bodySmall)
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(
            value = query.value,
            onValueChange = { query.value = it },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Search colleagues") },
            leadingIcon = { Text("⌕") },
            singleLine = true
        )
        // Typing alone never searches; only this button reloads. It also refetches the details and
        // invitations, not just the colleague list.
        TextButton(onClick = { load() }) { Text("Search") }
        error.value?.let { message -> Text(message, color = MaterialTheme.colorScheme.error) }
        if (loading.value) {
            // weight(1f) lets the spinner or the list fill the space between the controls above
            // and the send button, which keeps that button at the bottom.
            Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) { CircularProgressIndicator(color = LanmenixBlue) }
        } else {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // userId is the list key, so each id must be unique within people.
                items(people.value, key = { it.userId }) { user ->
                    SecureCard(modifier = Modifier.clickable {
                        // Tapping the card toggles the same set as the checkbox. Because a set
                        // ignores duplicates, adding an id that is already selected has no effect.
                        selected.value = if (user.userId in selected.value) selected.value - user.userId else selected.value + user.userId
                    }) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Checkbox(checked = user.userId in selected.value, onCheckedChange = { check ->
                                selected.value = if (check) selected.value + user.userId else selected.value - user.userId
                            })
                            Column(Modifier.weight(1f)) {
                                Text(user.username, fontWeight = FontWeight.SemiBold)
                                Text("private search", color = LanmenixTextSecondary, style = MaterialTheme.typography.bodySmall)
                            }
                        }
                    }
                }
            }
        }
        // Disabled while a load is running or when nothing is selected, so no empty send can start
        // and no send can start during a load.
        PrimaryBlueButton(
            text = "Send invitations",
            enabled = selected.value.isNotEmpty() && !loading.value,
            onClick = {
                scope.launch { inviteSelectedMembers(loading, error, selected, repository, baseUrl, chatId, role, onBack) }
            }
        )
    }
}
