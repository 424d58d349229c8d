/*
 * Works the same way as accepting, but calls repository.decline and has no completion callback.
 * Success only calls load with the shared states, and failure writes the exception message, or a
 * fallback text, into error.
 */
package com.lanmenix.app.ui.screens.invitations

import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.InvitationDto
import com.lanmenix.app.data.repository.OrganizationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class DeclineInvitationAction(
    private val scope: CoroutineScope,
    private val repository: OrganizationRepository,
    private val baseUrl: String,
    private val invitation: InvitationDto,
    private val loading: MutableState<Boolean>,
    private val invitations: MutableState<List<InvitationDto>>,
    private val error: MutableState<String?>
) : () -> Unit {
    override fun invoke() {
        scope.launch {
            error.value = null
            // runCatching catches the thrown exception, so a failed request ends in the error
            // state instead of failing the coroutine.
            runCatching { repository.decline(baseUrl, invitation.inviteId) }
                .onSuccess { load(scope, loading, repository, baseUrl, invitations, error) }
                .onFailure { failure ->
                    error.value = failure.message ?: "Cannot decline invitation"
                }
        }
    }
}
