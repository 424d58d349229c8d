/*
 * Sends a member's new role for a chat and, on success, puts the details the server returns into
 * the caller's state. saving stays true for the whole call, and any previous error is cleared
 * before it starts.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.runtime.MutableState

import com.lanmenix.app.data.api.dto.ChatDetailsDto
import com.lanmenix.app.data.api.dto.ChatMemberDto
import com.lanmenix.app.data.repository.OrganizationRepository

internal suspend fun changeMemberRole(
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: OrganizationRepository,
    baseUrl: String,
    chatId: String,
    member: ChatMemberDto,
    candidate: String,
    details: MutableState<ChatDetailsDto?>
) {
    saving.value = true
    error.value = null
    // Details change only on success. A failure with no message shows a fixed text.
    runCatching { repository.updateRole(baseUrl, chatId, member.userId, candidate) }
        .onSuccess { details.value = it }
        .onFailure { error.value = it.message ?: "Cannot update participant role" }
    saving.value = false
}
