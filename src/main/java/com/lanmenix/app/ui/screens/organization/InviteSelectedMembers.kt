/*
 * Sends an invitation with the current role for each selected user id, one at a time, then calls
 * onBack once all of them succeed; otherwise it stores the failure message.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.repository.OrganizationRepository

internal suspend fun inviteSelectedMembers(
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    selected: MutableState<Set<String>>,
    repository: OrganizationRepository,
    baseUrl: String,
    chatId: String,
    role: MutableState<String>,
    onBack: () -> Unit,
): Unit {
    loading.value = true
    error.value = null
    // The first failing invite stops the loop, and earlier invites stay sent.
    runCatching {
        selected.value.forEach { userId ->
            repository.invite(baseUrl, chatId, userId, role.value)
        }
    }.onSuccess { onBack() }.onFailure { throwable ->
        error.value = throwable.message ?: "Cannot send invitations"
    }
    loading.value = false
}
