package com.lanmenix.app.data.local

import kotlinx.serialization.Serializable

/**
 * Defaults give a new row zero attempts, a zero next-attempt time and state queued.
 */
@Serializable
data class OfflineQueueEntity(
    val queueId: String,
    val accountScope: String,
    val chatId: String,
    val clientMessageId: String,
    val encryptedOperation: String,
    val attemptCount: Int = 0,
    val nextAttemptAt: Long = 0,
    val state: String = "queued",
    val createdAt: Long = System.currentTimeMillis(),
)
