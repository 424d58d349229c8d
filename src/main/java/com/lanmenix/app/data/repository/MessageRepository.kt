/*
 * Runs each chat-message operation against the backend on the IO dispatcher under one 20-second
 * timeout, building a new API client per call with a lambda that reads the access token from
 * tokenStorage. Each network method checks the response status and turns any failure into an
 * IllegalStateException carrying the server's message or a fixed fallback. The only exception is
 * forwarding, which also accepts "exists". wasDemoMessagePersisted reuses getHistory to look for a
 * client message id. displayText builds a message's visible text locally, with no network call.
 */
package com.lanmenix.app.data.repository

import android.util.Log
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.LanmenixApi
import com.lanmenix.app.data.api.dto.ChatReadRequestDto
import com.lanmenix.app.data.api.dto.DemoTextMessageRequestDto
import com.lanmenix.app.data.api.dto.EditDemoMessageRequestDto
import com.lanmenix.app.data.api.dto.EmptyResponseDto
import com.lanmenix.app.data.api.dto.ForwardMessageRequestDto
import com.lanmenix.app.data.api.dto.ForwardMessageResponseDto
import com.lanmenix.app.data.api.dto.MessageDto
import com.lanmenix.app.data.api.dto.MessageMutationResponseDto
import com.lanmenix.app.data.api.dto.ReactionRequestDto
import com.lanmenix.app.data.api.dto.SendMessageResponseDto
import com.lanmenix.app.data.secure.SecureTokenStorage
import java.time.Instant
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class MessageRepository(private val tokenStorage: SecureTokenStorage) {
    suspend fun getHistory(baseUrl: String, chatId: String): List<MessageDto> = withApi(baseUrl) { api ->
        val response = api.getHistory(chatId)
        // error() throws IllegalStateException, so a non-success status reaches the caller as a
        // failure rather than an empty list. A null server message falls back to the fixed text.
        if (response.status != "success") error(response.message ?: "Failed to load chat history")
        response.messages
    }

    suspend fun search(baseUrl: String, chatId: String, query: String): List<MessageDto> = withApi(baseUrl) { api ->
        val response = api.searchMessages(chatId, query)
        if (response.status != "success") error(response.message ?: "Failed to search messages")
        response.messages
    }

    suspend fun getPins(baseUrl: String, chatId: String): List<MessageDto> = withApi(baseUrl) { api ->
        val response = api.getPinnedMessages(chatId)
        if (response.status != "success") error(response.message ?: "Failed to load pinned messages")
        response.messages
    }

    suspend fun wasDemoMessagePersisted(
        baseUrl: String,
        chatId: String,
        clientMessageId: String
    ): Boolean {
        // runCatching also catches CancellationException, including the
        // TimeoutCancellationException from withTimeout in withApi.
        val reconciliation = runCatching {
            getHistory(baseUrl, chatId).any { it.clientMessageId == clientMessageId }
        }
        reconciliation.onFailure {
            // Rethrowing keeps cancellation and the 20-second timeout propagating to the caller
            // instead of being turned into a false result.
            if (it is CancellationException) throw it
            Log.w("LANMENIX-NET", "Unable to reconcile demo message $clientMessageId", it)
        }
        // Any other failure is only logged, so "not found in history" and "history could not be
        // loaded" both return false.
        return reconciliation.getOrDefault(false)
    }

    /**
     * The text is trimmed before sending. clientMessageId is sent unchanged, so it can later be
     * matched by wasDemoMessagePersisted.
     */
    suspend fun sendDemoText(
        baseUrl: String,
        chatId: String,
        plaintext: String,
        clientMessageId: String,
        replyToMessageId: String? = null
    ): SendMessageResponseDto = withApi(baseUrl) { api ->
        val response = api.sendDemoTextMessage(
            chatId,
            DemoTextMessageRequestDto(
                plaintext = plaintext.trim(),
                clientMessageId = clientMessageId,
                replyToMessageId = replyToMessageId
            )
        )
        if (response.status != "success") error(response.message ?: "Unable to send message")
        response
    }

    suspend fun edit(baseUrl: String, chatId: String, messageId: String, text: String): MessageMutationResponseDto = withApi(baseUrl) { api ->
        val response = api.editDemoMessage(chatId, messageId, EditDemoMessageRequestDto(text.trim()))
        if (response.status != "success") error(response.message ?: "Unable to edit message")
        response
    }

    suspend fun delete(baseUrl: String, chatId: String, messageId: String): MessageMutationResponseDto = withApi(baseUrl) { api ->
        val response = api.deleteMessage(chatId, messageId)
        if (response.status != "success") error(response.message ?: "Unable to delete message")
        response
    }

    suspend fun addReaction(baseUrl: String, chatId: String, messageId: String, emoji: String): EmptyResponseDto = withApi(baseUrl) { api ->
        val response = api.addReaction(chatId, messageId, ReactionRequestDto(emoji))
        if (response.status != "success") error(response.message ?: "Unable to add reaction")
        response
    }

    suspend fun removeReaction(baseUrl: String, chatId: String, messageId: String, emoji: String): EmptyResponseDto = withApi(baseUrl) { api ->
        val response = api.removeReaction(chatId, messageId, emoji)
        if (response.status != "success") error(response.message ?: "Unable to remove reaction")
        response
    }

    suspend fun forward(
        baseUrl: String,
        sourceChatId: String,
        messageId: String,
        targetChatId: String,
        clientMessageId: String
    ): ForwardMessageResponseDto = withApi(baseUrl) { api ->
        val response = api.forwardMessage(
            sourceChatId,
            messageId,
            ForwardMessageRequestDto(targetChatId, clientMessageId)
        )
        // A status of "exists" is returned like "success" without throwing. Callers must read
        // response.status to tell the two apart.
        if (response.status !in setOf("success", "exists")) {
            error(response.message ?: "Unable to forward message")
        }
        response
    }

    suspend fun pin(baseUrl: String, chatId: String, messageId: String): EmptyResponseDto = withApi(baseUrl) { api ->
        val response = api.pinMessage(chatId, messageId)
        if (response.status != "success") error(response.message ?: "Unable to pin message")
        response
    }

    suspend fun unpin(baseUrl: String, chatId: String, messageId: String): EmptyResponseDto = withApi(baseUrl) { api ->
        val response = api.unpinMessage(chatId, messageId)
        if (response.status != "success") error(response.message ?: "Unable to unpin message")
        response
    }

    suspend fun markRead(baseUrl: String, chatId: String): EmptyResponseDto = withApi(baseUrl) { api ->
        val response = api.markChatRead(
            chatId,
            ChatReadRequestDto(Instant.now().toString())
        )
        if (response.status != "success") error(response.message ?: "Unable to mark chat read")
        response
    }

    /**
     * Branch order matters. A deleted message shows the fixed notice even if it still has a
     * preview, and a blank preview counts as absent.
     */
    fun displayText(message: MessageDto): String = when {
        message.isDeleted -> "Message deleted"
        // isNullOrBlank's contract lets the compiler smart-cast textPreview to a non-null String
        // here.
        !message.textPreview.isNullOrBlank() -> message.textPreview
        else -> DemoMessageCodec.decode(message.ciphertext)
            ?: "Encrypted message payload - decryption is not available on this device."
    }

    private suspend fun <T> withApi(baseUrl: String, block: suspend (LanmenixApi) -> T): T = withContext(Dispatchers.IO) {
        // The timeout wraps both client creation and the block, so every public network call is
        // bounded to 20 seconds in total. On expiry it throws TimeoutCancellationException.
        withTimeout(REQUEST_TIMEOUT_MS) {
            // A new client is built on every call, so a changed baseUrl or token takes effect on
            // the next request without any cached state.
            val api = ApiFactory.create(baseUrl = baseUrl, tokenProvider = { tokenStorage.accessToken() })
            block(api)
        }
    }

    private companion object {
        /**
         * 20,000 ms, which is 20 seconds, applied once per withApi call.
         */
        const val REQUEST_TIMEOUT_MS = 20_000L
    }
}
