/*
 * Fetches a chat's pinned messages and opens the pins view on success, or reports the failure in a
 * snackbar.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.MessageRepository

internal class PinsLoader(
    private val messageRepository: MessageRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val pinnedMessages: MutableState<List<MessageDto>>,
    private val showPins: MutableState<Boolean>,
    private val snackbar: SnackbarHostState,
) {
    suspend fun load() {
        // runCatching turns a throwing repository call into a failure, so load itself does not
        // throw; on failure both states keep their previous values.
        runCatching { messageRepository.getPins(baseUrl, chatId) }
            .onSuccess { pins ->
                pinnedMessages.value = pins
                // The flag is set only after the list is assigned, so the pins view opens with the
                // new data already in place.
                showPins.value = true
            }
            .onFailure { snackbar.showSnackbar(it.friendlyError("load pins")) }
    }
}
