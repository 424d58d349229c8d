/*
 * Shows the user's pending group and channel invitations and lets them accept or decline each one.
 * A keyed LaunchedEffect calls load, which fetches the list from OrganizationRepository in the
 * screen's coroutine scope and writes the invitations, loading and error MutableStates that the
 * composable reads. Those same three state objects, the scope and the repository go to each row's
 * decline and accept actions, so every path that changes the list writes to one shared set of
 * state.
 */
package com.lanmenix.app.ui.screens.invitations

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Send
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.ListItem
import androidx.compose.material3.ListItemDefaults
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.lanmenix.app.data.api.dto.InvitationDto
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.components.EmptyState
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixPrivateSurface
import com.lanmenix.app.ui.theme.LanmenixTextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun InvitationsScreen(
    baseUrl: String,
    repository: OrganizationRepository,
    contentPadding: PaddingValues,
    realtimeTick: Int = 0,
    onAccepted: () -> Unit,
) {
    // The scope is tied to this composable, so jobs that load starts keep running when the effect
    // restarts and end only when the screen leaves composition.
    val scope = rememberCoroutineScope()
    val invitations = remember { mutableStateOf(emptyList<InvitationDto>()) }
    // Loading starts true so the first frame shows the spinner and not the empty state before any
    // fetch has run.
    val loading = remember { mutableStateOf(true) }
    val error = remember { mutableStateOf<String?>(null) }

    // The effect runs again whenever baseUrl or realtimeTick changes, so raising the tick from
    // outside reloads the list.
    LaunchedEffect(baseUrl, realtimeTick) {
        load(scope, loading, repository, baseUrl, invitations, error)
    }

    Column(
        Modifier
            .fillMaxSize()
            .background(LanmenixBlack)
            .padding(contentPadding)
            .padding(20.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        SectionHeader(
            title = "Invitations",
            subtitle = "Accept or decline group and channel invitations.",
        )
        // The error text sits above the when block, so a failure message still shows alongside the
        // spinner, the empty state or an older list.
        error.value?.let {
            Text(it, color = MaterialTheme.colorScheme.error)
        }
        when {
            // Branch order matters: loading wins over an empty list, so the "No pending
            // invitations" message appears only once a fetch has finished. Each branch takes
            // weight 1 so it fills the space left under the header.
            loading.value -> Box(Modifier.weight(1f).fillMaxWidth(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LanmenixBlue)
            }

            invitations.value.isEmpty() -> EmptyState(
                title = "No pending invitations",
                body = "New group and channel invitations will appear here.",
                icon = Icons.Outlined.Send,
                modifier = Modifier.weight(1f),
            )

            else -> LazyColumn(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Compose needs item keys to be unique within the list, so each inviteId must
                // differ. The keys also keep each row's state with its invitation when the list
                // changes.
                items(invitations.value, key = { it.inviteId }) { invite ->
                    ListItem(
                        modifier = Modifier.fillMaxWidth(),
                        colors = ListItemDefaults.colors(containerColor = LanmenixPrivateSurface),
                        headlineContent = {
                            Text(
                                text = when (invite.inviteType?.lowercase()) {
                                    "group" -> "Invitation to a group"
                                    "channel" -> "Invitation to a channel"
                                    else -> "Invitation"
                                },
                                fontWeight = FontWeight.SemiBold,
                                color = Color.White,
                            )
                        },
                        supportingContent = {
                            Text(
                                text = invite.notice ?: "Expires ${invite.expiresAt}",
                                color = LanmenixTextSecondary,
                            )
                        },
                        trailingContent = {
                            Row(
                                horizontalArrangement = Arrangement.spacedBy(8.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                // The handler is built from the shared scope, repository, invite
                                // and state holders, so it works on the same state this screen
                                // renders.
                                TextButton(onClick = DeclineInvitationAction(scope, repository, baseUrl, invite, loading, invitations, error)) {
                                    Text("Decline", color = LanmenixTextSecondary)
                                }
                                Button(
                                    onClick = AcceptInvitationAction(scope, repository, baseUrl, invite, onAccepted, loading, invitations, error),
                                    colors = ButtonDefaults.buttonColors(containerColor = LanmenixBlue),
                                    shape = RoundedCornerShape(14.dp),
                                ) {
                                    // joinRequired is a nullable Boolean. Only an explicit true
                                    // shows "Accept & join", and null or false shows "Accept".
                                    Text(if (invite.joinRequired == true) "Accept & join" else "Accept")
                                }
                            }
                        },
                    )
                }
            }
        }
    }
}

// Reloads the pending invitations in the screen's coroutine scope.
internal fun load(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    repository: OrganizationRepository,
    baseUrl: String,
    invitations: MutableState<List<InvitationDto>>,
    error: MutableState<String?>,
) {
    // Fetching starts inside a launched coroutine, so load returns at once and the caller never
    // waits on the network.
    scope.launch {
        // Each reload shows the spinner again, even when a list is already on screen.
        loading.value = true
        // runCatching turns a thrown exception into a failure result. On success the list is
        // replaced as a whole. On failure the old list stays, and a message-less exception falls
        // back to "Cannot load invitations".
        runCatching { repository.invitations(baseUrl) }
            .onSuccess { invitations.value = it }
            .onFailure { error.value = it.message ?: "Cannot load invitations" }
        // This line runs after either outcome, so the spinner always clears once the fetch ends.
        loading.value = false
    }
}
