/*
 * Searches within one chat using the current query text and replaces the result list with the
 * matches. Errors leave the old results in place and appear in a snackbar.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.material3.SnackbarHostState
import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.repository.MessageRepository

internal suspend fun searchMessages(
    repository: MessageRepository,
    baseUrl: String,
    chatId: String,
    searchQuery: MutableState<String>,
    searchResults: MutableState<List<MessageDto>>,
    snackbar: SnackbarHostState,
) {
    // The query is read once, when the call starts, so later edits take effect only on another
    // call.
    runCatching { repository.search(baseUrl, chatId, searchQuery.value) }
        .onSuccess { results -> searchResults.value = results }
        .onFailure { snackbar.showSnackbar(it.friendlyError("search messages")) }
}
