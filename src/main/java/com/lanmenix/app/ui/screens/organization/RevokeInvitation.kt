/*
 * Revokes one invitation through the repository and reflects the outcome in caller-owned Compose
 * state. Saving is raised around the call, and the error is cleared first and set on failure.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.InvitationDto
import com.lanmenix.app.data.repository.OrganizationRepository

suspend fun revokeInvitation(
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: OrganizationRepository,
    baseUrl: String,
    chatId: String,
    invitation: InvitationDto,
    pending: MutableState<List<InvitationDto>>
) {
    saving.value = true
    error.value = null
    runCatching { repository.revoke(baseUrl, chatId, invitation.inviteId) }
        .onSuccess {
            // Drop the revoked invitation from the pending list
            pending.value = pending.value.filterNot { item ->
                item.inviteId == invitation.inviteId
            }
        }
        .onFailure { error.value = it.message ?: "Cannot revoke invitation" }
    // runCatching turns failures into a result instead of throwing, so this reset runs after
    // either outcome.
    saving.value = false
}
