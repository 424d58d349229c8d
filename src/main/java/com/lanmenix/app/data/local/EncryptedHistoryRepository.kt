/*
 * Saves decrypted end-to-end messages to a local database and reads them back. Each message's
 * content is turned into JSON and encrypted with LocalHistoryCipher before it is stored, while its
 * metadata stays in plain columns. load reverses this row by row. store also updates a per-chat
 * row holding the highest sequence that counts as processed, which lastProcessedSequence then
 * reads through the DAO.
 */
package com.lanmenix.app.data.local

import android.content.Context

import com.lanmenix.app.crypto.v1.E2eeContent
import com.lanmenix.app.data.api.dto.E2eeMessageDto
import com.lanmenix.app.data.repository.E2eeRepository

import kotlinx.serialization.json.Json

class EncryptedHistoryRepository(context: Context) {
    private val dao = LanmenixDatabase.get(context).historyDao()
    private val cipher = LocalHistoryCipher(context)
    /**
     * ignoreUnknownKeys lets JSON that has extra fields still decode. encodeDefaults writes
     * default-valued fields too, so stored content round-trips in full.
     */
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }

    /**
     * When a row can't be decrypted or its JSON fails to parse, content becomes null instead of
     * throwing. The stored error and status still come through, so the message stays in the list.
     */
    suspend fun load(scope: String, chatId: String): List<E2eeRepository.DecryptedE2eeMessage> = dao.messages(scope, chatId)
        .map { row ->
            E2eeRepository.DecryptedE2eeMessage(
                metadata = E2eeMessageDto(
                    messageId = row.messageId,
                    chatId = row.chatId,
                    senderUserId = row.senderUserId,
                    senderUsername = row.senderName,
                    senderDeviceId = row.senderDeviceId,
                    clientMessageId = row.clientMessageId,
                    createdAt = row.createdAt,
                    sequence = row.sequence,
                ),
                content = cipher.decrypt(row.encryptedContent)?.let { runCatching { json.decodeFromString(E2eeContent.serializer(), it) }.getOrNull() },
                error = row.decryptError,
                status = row.status,
            )
        }

    suspend fun store(scope: String, chatId: String, items: List<E2eeRepository.DecryptedE2eeMessage>) {
        // An empty batch returns early, so the chat row and its lastMessageAt are left untouched.
        if (items.isEmpty()) return
        // localId is built from scope, chat and message id. Storing the same message again
        // therefore replaces its earlier row instead of adding a duplicate.
        dao.upsertMessages(items.map { item ->
            LocalMessageEntity(
                localId = "$scope|$chatId|${item.metadata.messageId}",
                accountScope = scope,
                chatId = chatId,
                messageId = item.metadata.messageId,
                clientMessageId = item.metadata.clientMessageId,
                senderUserId = item.metadata.senderUserId,
                senderName = item.metadata.senderUsername,
                senderDeviceId = item.metadata.senderDeviceId,
                createdAt = item.metadata.createdAt,
                sequence = item.metadata.sequence,
                encryptedContent = item.content?.let { cipher.encrypt(scope, json.encodeToString(E2eeContent.serializer(), it)) },
                decryptError = item.error,
                status = item.status,
            )
        })
        // Only real sequences from messages that decrypted count: 0, negatives, Long.MAX_VALUE and
        // rows with the decrypt-error marker are skipped. E.g. sequences 3, 5 and an errored 8
        // give 5; the chat keeps a higher value stored earlier, and if none qualify its own value.
        val stored = dao.allChats(scope).firstOrNull { it.chatId == chatId }?.lastSequence ?: 0L
        val processed = items.filter { it.metadata.sequence > 0 && it.metadata.sequence < Long.MAX_VALUE && it.error != "__E2EE_DECRYPT_ERROR__" }
            .maxOfOrNull { it.metadata.sequence } ?: 0L
        // lastMessageAt records the time of this store call, not the messages' createdAt.
        dao.upsertChat(LocalChatEntity("$scope|$chatId", scope, chatId, lastSequence = maxOf(processed, stored), lastMessageAt = System.currentTimeMillis()))
    }

    suspend fun lastProcessedSequence(scope: String, chatId: String): Long = dao.lastProcessedSequence(scope, chatId)
}
