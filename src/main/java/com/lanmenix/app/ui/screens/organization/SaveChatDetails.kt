/*
 * Saves the edited chat title and description through the repository and reports progress through
 * the shared saving and error states.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.runtime.MutableState

import com.lanmenix.app.data.api.dto.ChatDetailsDto
import com.lanmenix.app.data.repository.OrganizationRepository

internal suspend fun saveChatDetails(
    saving: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: OrganizationRepository,
    baseUrl: String,
    chatId: String,
    title: MutableState<String>,
    description: MutableState<String>,
    details: MutableState<ChatDetailsDto?>
) {
    // Sets saving and clears any earlier error before the request starts.
    saving.value = true
    error.value = null
    // On failure, runCatching keeps the exception from propagating. The message, or fallback text,
    // goes into error.
    runCatching { repository.updateChat(baseUrl, chatId, title.value.trim(), description.value.trim()) }
        .onSuccess { details.value = it }
        .onFailure { error.value = it.message ?: "Cannot save changes" }
    // Runs after both success and failure, because the failure was already caught.
    saving.value = false
}
