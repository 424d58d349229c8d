package com.lanmenix.app.data.local

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.data.secure.SecureTokenStorage

class OfflineSendWorker(appContext: Context, params: WorkerParameters) : CoroutineWorker(appContext, params) {
    override suspend fun doWork(): ListenableWorker.Result {
        val store = OfflineQueueManager(applicationContext)
        val repository = E2eeRepository(applicationContext, SecureTokenStorage(applicationContext))
        var success = true
        // A failure is only recorded and the loop continues, so one bad item does not block the
        // items after it.
        // Batches are fetched until none is due; a completed item is deleted and a failed one is
        // due again only later, so each pass moves on.
        do {
            val batch = store.due()
            batch.forEach { item ->
                val operation = store.decode(item)
                if (operation == null) {
                    // Entries that can no longer be decoded are dropped from the queue.
                    store.complete(item)
                } else {
                    runCatching { repository.replayQueued(operation) }
                        .onSuccess { store.complete(item) }
                        .onFailure {
                            store.retry(item)
                            success = false
                        }
                }
            }
        } while (batch.isNotEmpty())
        // One failed item makes WorkManager schedule another run, even if every other item in this
        // pass was completed.
        return if (success) ListenableWorker.Result.success() else ListenableWorker.Result.retry()
    }
}
