/*
 * Fetches the chat list from the server at a given base URL, giving the API client the stored
 * access token.
 */
package com.lanmenix.app.data.repository

import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.dto.ChatSummaryDto
import com.lanmenix.app.data.secure.SecureTokenStorage

class ChatRepository(private val tokenStorage: SecureTokenStorage) {
    suspend fun getChats(baseUrl: String): List<ChatSummaryDto> {
        val api = ApiFactory.create(baseUrl) { tokenStorage.accessToken() }
        val response = api.getChats()
        // Any status other than success throws the server message or a fallback.
        if (response.status != "success") {
            throw IllegalStateException(response.message ?: "Failed to load chats")
        }
        return response.chats
    }
}
