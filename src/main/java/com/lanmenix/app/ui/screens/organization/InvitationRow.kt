/*
 * Shows one invitation as a horizontal row with the person's name, a role chip and a Revoke
 * button. Nothing here changes state itself. Tapping Revoke starts a coroutine in the caller's
 * scope that runs revokeInvitation, so the work belongs to that scope's lifetime.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanmenix.app.data.api.dto.InvitationDto
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.components.StatusChip
import com.lanmenix.app.ui.theme.LanmenixTextSecondary

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * One row per pending invitation. The caller's scope and shared states are handed on to
 * revokeInvitation unchanged.
 */
@Composable
fun InvitationRow(
    invitation: InvitationDto,
    scope: CoroutineScope,
    repository: OrganizationRepository,
    baseUrl: String,
    chatId: String,
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    pending: MutableState<List<InvitationDto>>
) {
    Row(
        modifier = Modifier.padding(12.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Weight 1f gives the text column all the width left over, which pushes the chip and
        // button to the end of the row.
        Column(modifier = Modifier.weight(1f)) {
            // Shows the inviter's username when inviteeUsername is null.
            Text(invitation.inviteeUsername ?: invitation.inviterUsername)
            Text(
                "Waiting for acceptance",
                color = LanmenixTextSecondary,
                style = MaterialTheme.typography.bodySmall
            )
        }
        // The role is shown as given, with no mapping or formatting here.
        StatusChip(invitation.role)
        TextButton(
            onClick = {
                scope.launch {
                    // Receives the same chatId and baseUrl as the rest of the screen, together
                    // with this row's invitation.
                    revokeInvitation(saving, error, repository, baseUrl, chatId, invitation, pending)
                }
            }
        ) {
            Text("Revoke")
        }
    }
}
