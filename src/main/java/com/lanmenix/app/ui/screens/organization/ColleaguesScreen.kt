/*
 * Lists colleagues from the organisation repository and opens a private chat with the one that is
 * picked. load is the only path that changes the list: it raises loading, clears the error, asks
 * the repository for users matching the query, and then either replaces the list or sets the error
 * text. It runs once on first composition and again from the Search button.
 */
package com.lanmenix.app.ui.screens.organization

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
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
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
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.OrganizationUserDto
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import kotlinx.coroutines.launch

/**
 * The organisation's users, searched by the server on the trimmed query when Search is pressed.
 * Choosing one hands its userId to onOpenPeer.
 */
@Composable
fun ColleaguesScreen(
    baseUrl: String,
    orgRepository: OrganizationRepository,
    onBack: () -> Unit,
    onOpenPeer: (String) -> Unit
) {
    val scope = rememberCoroutineScope()
    var query by remember { mutableStateOf("") }
    var people by remember { mutableStateOf(emptyList<OrganizationUserDto>()) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Launches in the screen's scope. A failure keeps the previous list and shows the exception's
    // message, or a fixed text when there is none.
    fun load() = scope.launch {
        loading = true
        error = null
        runCatching { orgRepository.colleagues(baseUrl, query.trim()) }
            .onSuccess { people = it }
            .onFailure { error = it.message ?: "Cannot load colleagues" }
        loading = false
    }
    // Keyed on Unit, so it runs once when the screen enters composition, with the empty query.
    LaunchedEffect(Unit) { load() }
    Column(Modifier.fillMaxSize().background(LanmenixBlack).padding(20.dp)) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, null, tint = LanmenixBlue) }
            Spacer(Modifier.width(8.dp))
            SectionHeader("Colleagues", "Open a private end-to-end encrypted chat.")
        }
        Spacer(Modifier.height(10.dp))
        // Typing only updates query; no request is sent until Search is pressed.
        OutlinedTextField(query, { query = it }, label = { Text("Search colleagues") }, leadingIcon = { Icon(Icons.Outlined.Search, null) }, singleLine = true, modifier = Modifier.fillMaxWidth())
        TextButton(onClick = { load() }) { Text("Search") }
        error?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // While loading, the spinner takes the list's place in the remaining height.
        if (loading) {
            Box(Modifier.weight(1f).fillMaxWidth(), Alignment.Center) { CircularProgressIndicator(color = LanmenixBlue) }
        } else {
            LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(8.dp)) {
                // Rows are keyed by userId. The subtitle joins department and job title and skips
                // a null one: Finance and Analyst give Finance · Analyst, Finance alone gives
                // Finance, and neither gives an empty subtitle.
                items(people, key = { it.userId }) { person ->
                    SecureCard(
                        title = person.username,
                        subtitle = listOfNotNull(person.department, person.jobTitle).joinToString(" · "),
                        onClick = { onOpenPeer(person.userId) },
                    )
                }
            }
        }
    }
}
