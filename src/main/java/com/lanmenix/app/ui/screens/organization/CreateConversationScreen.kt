/*
 * Builds the screen for creating a channel or group: it loads colleagues from the repository, lets
 * the user pick invitees and give each one a role, then asks the repository to create the
 * conversation. Picked users and their roles live in a single map from user id to role, so it
 * survives new searches even when those users drop out of the visible list. The loading and error
 * state is shared by the colleague search and the create call, so only one spinner or error shows
 * at a time. On success it hands the server's chat id, title and role to onCreated.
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
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.EnhancedEncryption
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.Checkbox
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.CircularProgressIndicator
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
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.OrganizationUserDto
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.components.PrimaryBlueButton
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixSurface
import com.lanmenix.app.ui.theme.LanmenixTextSecondary
import kotlinx.coroutines.launch

/**
 * The type value "channel" limits roles to admin and reader and labels the screen as a channel.
 * Any other value is treated as a group.
 */
@Composable
fun CreateConversationScreen(
    baseUrl: String,
    type: String,
    repository: OrganizationRepository,
    onBack: () -> Unit,
    onCreated: (chatId: String, name: String, role: String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var title by remember { mutableStateOf("") }
    var description by remember { mutableStateOf("") }
    var query by remember { mutableStateOf("") }
    // Holds the last successful search result. A failed search leaves the previous list in place
    // and only sets the error.
    var people by remember { mutableStateOf(emptyList<OrganizationUserDto>()) }
    // A user is selected exactly when their id is a key here. The value is the role sent to
    // createManaged, and the header count reads this map's size.
    var selectedRoles by remember { mutableStateOf(emptyMap<String, String>()) }
    // Set both by searching and by creating. While it is true, the list is replaced by a spinner
    // and the create button is disabled.
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // The search runs in the screen's scope, so it is cancelled when the screen leaves
    // composition. A second press launches another search in parallel, and the last one to finish
    // decides people.
    fun loadPeople() = scope.launch {
        loading = true
        error = null
        // The query is trimmed before sending. On the first load it is empty, which asks for the
        // unfiltered colleague list.
        runCatching { repository.colleagues(baseUrl, query.trim()) }
            .onSuccess { people = it }
            .onFailure { error = it.message ?: "Cannot load colleagues" }
        // Runs after both success and failure, because runCatching catches the error.
        loading = false
    }
    // The Unit key runs this once, when the screen first appears, not on recomposition.
    LaunchedEffect(Unit) { loadPeople() }
    val label = if (type == "channel") "Create channel" else "Create group"
    Column(Modifier.fillMaxSize().background(LanmenixBlack).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, tint = LanmenixBlue) }
            Spacer(Modifier.width(8.dp)); SectionHeader(label, "Invitations must be accepted before users join.")
        }
        Spacer(Modifier.height(10.dp))
        Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(LanmenixSurface).padding(12.dp), verticalAlignment = Alignment.CenterVertically) { Icon(Icons.Outlined.EnhancedEncryption, null, tint = LanmenixBlue); Spacer(Modifier.width(10.dp)); Column(Modifier.weight(1f)) { Text("E2EE per active device", color = Color.White); Text("Each message is encrypted separately for every active device of every accepted participant.", color = LanmenixTextSecondary, style = MaterialTheme.typography.bodySmall) } }
        Spacer(Modifier.height(10.dp))
        OutlinedTextField(title, { title = it }, label = { Text("Title") }, singleLine = true, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(8.dp))
        OutlinedTextField(description, { description = it }, label = { Text("Description") }, minLines = 2, modifier = Modifier.fillMaxWidth())
        Spacer(Modifier.height(12.dp)); Text("Colleagues (${selectedRoles.size} selected)"); Text(if (type == "channel") "Choose admin or reader separately for every invited user." else "Choose admin, member or reader separately for every invited user.", color = LanmenixTextSecondary, style = MaterialTheme.typography.bodySmall)
        // Typing only updates the query. The list reloads when the Search button is pressed.
        OutlinedTextField(query, { query = it; }, label = { Text("Search") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        TextButton(onClick = ::loadPeople) { Text("Search") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // Rows are keyed by userId, so each row's menu state stays with its user when the list
        // changes. Compose rejects duplicate keys, so each userId must be unique within people.
        if (loading) Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(color = LanmenixBlue) } else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) { items(people, key = { it.userId }) { person ->
            val checked = person.userId in selectedRoles
            val choices = if (type == "channel") listOf("admin", "reader") else listOf("admin", "member", "reader")
            // Each row has its own remembered flag for whether its role dropdown is open.
            var roleMenu by remember { mutableStateOf(false) }
            // Tapping the row or its checkbox both toggle the same map entry. Selecting adds the
            // user with the role "member", and deselecting removes the user's entry.
            Row(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(if (checked) LanmenixSurface else LanmenixBlack).clickable { selectedRoles = if (checked) selectedRoles - person.userId else selectedRoles + (person.userId to "member") }.padding(12.dp), verticalAlignment = Alignment.CenterVertically) {
                // The "none" fallback only appears if the entry vanishes between the checked test
                // and this lookup. While checked is true, the map holds a role.
                Column(Modifier.weight(1f)) { Text(person.username, color = Color.White); Text("${person.department} · ${person.jobTitle}", color = LanmenixTextSecondary, style = MaterialTheme.typography.bodySmall); Text("Devices: ${person.activeDevices} are available", color = LanmenixTextSecondary, style = MaterialTheme.typography.bodySmall) }; Text(if (checked) selectedRoles[person.userId] ?: "none" else "", color = LanmenixBlue); Spacer(Modifier.width(8.dp)); Checkbox(checked, { selectedRoles = if (it) selectedRoles + (person.userId to "member") else selectedRoles - person.userId })
            }
            // Role picker for a selected colleague
            if (checked) Box(Modifier.padding(start = 12.dp)) { TextButton(onClick = { roleMenu = true }) { Text(selectedRoles[person.userId] ?: "none") }; DropdownMenu(expanded = roleMenu, onDismissRequest = { roleMenu = false }) { choices.forEach { role -> DropdownMenuItem(text = { Text(role) }, onClick = { selectedRoles = selectedRoles + (person.userId to role); roleMenu = false }) } } }
        } }
        // Creation needs only a non-blank title. An empty description or no invitees still reach
        // createManaged unchanged. A missing role in the result reaches onCreated as an empty
        // string, and the title passed on is the server's, not the text field's.
        PrimaryBlueButton(label, { scope.launch { loading = true; error = null; runCatching { repository.createManaged(baseUrl, type, title, description, selectedRoles) }.onSuccess { onCreated(it.chatId, it.title, it.role.orEmpty()) }.onFailure { error = it.message ?: "Cannot create conversation" }; loading = false } }, enabled = !loading && title.isNotBlank())
    }
}
