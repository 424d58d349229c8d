/*
 * Defines the Room row for one queued outbound operation, keeping the serialized operation only as
 * encrypted text next to plain account, chat and message identifiers.
 */
package com.lanmenix.app.data.local

import androidx.room.ColumnInfo
import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * A new row starts with zero attempts, nextAttemptAt 0 and state "queued".
 */
@Entity(tableName = "offline_queue")
@Serializable
data class OfflineQueueEntity(
    @PrimaryKey @ColumnInfo(name = "id") val queueId: String,
    val accountScope: String,
    val chatId: String,
    val clientMessageId: String,
    val encryptedOperation: String,
    @ColumnInfo(name = "attempts") val attemptCount: Int = 0,
    val nextAttemptAt: Long = 0,
    val state: String = "queued",
    val createdAt: Long = System.currentTimeMillis(),
)
