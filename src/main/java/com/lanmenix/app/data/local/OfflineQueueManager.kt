/*
 * Stores end-to-end-encrypted operations for later sending and schedules one named background
 * worker to send them. enqueue encrypts the JSON form of an operation under its account scope,
 * saves it and schedules the worker. due, decode, complete and retry are the per-row steps: fetch
 * rows, read one back, then either remove it or postpone it.
 */
package com.lanmenix.app.data.local

import android.content.Context
import androidx.work.BackoffPolicy
import androidx.work.Constraints
import androidx.work.ExistingWorkPolicy
import androidx.work.NetworkType
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import java.util.UUID
import java.util.concurrent.TimeUnit
import kotlin.math.min
import kotlinx.serialization.decodeFromString
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json

class OfflineQueueManager(private val context: Context) {
    private val dao = LanmenixDatabase.get(context).historyDao()
    private val cipher = LocalHistoryCipher(context)
    /**
     * encodeDefaults writes every field into the stored JSON, and ignoreUnknownKeys lets stored
     * JSON with extra keys still decode.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = true }

    suspend fun enqueue(scope: String, operation: QueuedE2eeOperation, clientMessageId: String): String {
        val queueId = UUID.randomUUID().toString()
        // Encryption takes the account scope, but decrypt later receives only the ciphertext.
        val encrypted = cipher.encrypt(scope, json.encodeToString(operation))
        dao.enqueue(OfflineQueueEntity(queueId, scope, operation.chatId, clientMessageId, encrypted))
        schedule()
        return queueId
    }

    suspend fun due(): List<OfflineQueueEntity> = dao.due()

    fun decode(item: OfflineQueueEntity): QueuedE2eeOperation? {
        val plain = cipher.decrypt(item.encryptedOperation) ?: return null
        // Null covers both a failed decrypt and JSON that does not parse, so callers cannot tell
        // the two apart.
        return runCatching { json.decodeFromString<QueuedE2eeOperation>(plain) }.getOrNull()
    }

    suspend fun complete(item: OfflineQueueEntity) {
        // The pending entry is matched by account scope and client message id, not by queue id.
        dao.deletePending(item.accountScope, item.clientMessageId)
        dao.deleteQueue(item.queueId)
    }

    // Linear backoff of 30 s per attempt, capped at one hour
    suspend fun retry(item: OfflineQueueEntity) {
        // Example: attemptCount 2 gives now plus 90 s, and the one-hour cap is first reached at
        // attemptCount 119.
        dao.retry(item.queueId, System.currentTimeMillis() + min(60 * 60 * 1000L, 30_000L * (item.attemptCount + 1)))
    }

    fun schedule() {
        // The work waits for a connected network, and WorkManager's exponential backoff from 30 s
        // applies only when the worker asks to retry.
        val request = OneTimeWorkRequest.Builder(OfflineSendWorker::class.java)
            .setConstraints(Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
            .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
            .build()
        // APPEND_OR_REPLACE runs this request after pending or running work with the same name, so
        // a row queued while a worker has already fetched its batch is still sent.
        WorkManager.getInstance(context).enqueueUniqueWork("lanmenix-offline-send", ExistingWorkPolicy.APPEND_OR_REPLACE, request)
    }
}
