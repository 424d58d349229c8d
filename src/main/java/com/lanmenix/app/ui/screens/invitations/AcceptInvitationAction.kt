/*
 * When invoked, launches a coroutine in the given scope that asks the repository to accept one
 * invitation by its inviteId. On success it calls load with the shared loading, invitations and
 * error states and then onAccepted. On failure it stores the exception message, or a fallback
 * text, in error.
 */
package com.lanmenix.app.ui.screens.invitations

import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.InvitationDto
import com.lanmenix.app.data.repository.OrganizationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class AcceptInvitationAction(
    private val scope: CoroutineScope,
    private val repository: OrganizationRepository,
    private val baseUrl: String,
    private val invitation: InvitationDto,
    private val onAccepted: () -> Unit,
    private val loading: MutableState<Boolean>,
    private val invitations: MutableState<List<InvitationDto>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            // Cleared first so that an earlier failure is not still shown during the new request.
            error.value = null
            runCatching { repository.accept(baseUrl, invitation.inviteId) }
                .onSuccess {
                    load(scope, loading, repository, baseUrl, invitations, error)
                    onAccepted()
                }
                .onFailure { failure ->
                    error.value = failure.message ?: "Cannot accept invitation"
                }
        }
    }
}
