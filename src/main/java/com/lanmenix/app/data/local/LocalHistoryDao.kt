/*
 * Room queries for per-account chats, messages and offline queue rows, each read, replaced or
 * cleared by account scope. Queue rows are picked by due time and then either removed with
 * deleteQueue or pushed back with retry, while message status changes and pending deletes match
 * rows by client message ID.
 */
package com.lanmenix.app.data.local

import androidx.room.Dao
import androidx.room.Insert
import androidx.room.OnConflictStrategy
import androidx.room.Query
import kotlinx.coroutines.flow.Flow

@Dao interface LocalHistoryDao {
    /**
     * Newest first; messages that share a sequence are ordered by createdAt instead.
     */
    @Query("SELECT * FROM local_messages WHERE accountScope = :scope AND chatId = :chatId ORDER BY sequence DESC, createdAt DESC")
    fun observeMessages(scope: String, chatId: String): Flow<List<LocalMessageEntity>>

    @Query("SELECT * FROM local_messages WHERE accountScope = :scope AND chatId = :chatId ORDER BY sequence DESC, createdAt DESC")
    suspend fun messages(scope: String, chatId: String): List<LocalMessageEntity>

    /**
     * This query has no scope filter, so it returns due rows from every account, oldest first, 25
     * by default.
     */
    @Query("SELECT * FROM offline_queue WHERE nextAttemptAt <= :now ORDER BY createdAt ASC LIMIT :limit")
    suspend fun due(now: Long = System.currentTimeMillis(), limit: Int = 25): List<OfflineQueueEntity>

    @Query("SELECT * FROM local_chats WHERE accountScope = :scope ORDER BY lastMessageAt DESC")
    suspend fun allChats(scope: String): List<LocalChatEntity>

    /**
     * Oldest first within each chat, unlike the newest-first message reads above.
     */
    @Query("SELECT * FROM local_messages WHERE accountScope = :scope ORDER BY chatId ASC, sequence ASC")
    suspend fun allMessages(scope: String): List<LocalMessageEntity>

    @Query("SELECT * FROM offline_queue WHERE accountScope = :scope ORDER BY createdAt ASC")
    suspend fun allQueue(scope: String): List<OfflineQueueEntity>

    /**
     * REPLACE on the (accountScope, chatId) key overwrites the whole existing row.
     */
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertChats(items: List<LocalChatEntity>)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertChat(item: LocalChatEntity)
    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertMessages(items: List<LocalMessageEntity>)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun upsertQueue(items: List<OfflineQueueEntity>)

    @Query("DELETE FROM local_chats WHERE accountScope = :scope") suspend fun clearChats(scope: String)
    @Query("DELETE FROM local_messages WHERE accountScope = :scope") suspend fun clearMessages(scope: String)
    @Query("DELETE FROM offline_queue WHERE accountScope = :scope") suspend fun clearQueue(scope: String)

    @Insert(onConflict = OnConflictStrategy.REPLACE) suspend fun enqueue(item: OfflineQueueEntity)

    /**
     * Adds one attempt and sets the time after which due returns the row again.
     */
    @Query("UPDATE offline_queue SET attempts = attempts + 1, nextAttemptAt = :nextAttemptAt WHERE id = :queueId")
    suspend fun retry(queueId: String, nextAttemptAt: Long)

    @Query("DELETE FROM offline_queue WHERE id = :queueId") suspend fun deleteQueue(queueId: String)

    @Query("UPDATE local_messages SET status = :status, updatedAt = :updatedAt WHERE accountScope = :scope AND clientMessageId = :clientMessageId")
    suspend fun updateStatus(scope: String, clientMessageId: String, status: String, updatedAt: Long = System.currentTimeMillis())

    /**
     * Rows that already carry a server message ID are kept.
     */
    @Query("DELETE FROM local_messages WHERE accountScope = :scope AND clientMessageId = :clientMessageId AND serverMessageId IS NULL")
    suspend fun deletePending(scope: String, clientMessageId: String)

    /**
     * No rows gives NULL, which COALESCE turns into 0; stored sequences 3 and 7 give 7.
     */
    @Query("SELECT COALESCE(MAX(sequence), 0) FROM local_messages WHERE accountScope = :scope AND chatId = :chatId")
    suspend fun lastProcessedSequence(scope: String, chatId: String): Long
}
