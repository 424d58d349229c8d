/*
 * Holds the local chats, messages and offline queue in one lazily built Room database, shared
 * process-wide and recreated empty when the schema version changes.
 */
package com.lanmenix.app.data.local

import android.content.Context
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase

@Database(entities = [LocalChatEntity::class, LocalMessageEntity::class, OfflineQueueEntity::class], version = 1, exportSchema = false)
abstract class LanmenixDatabase : RoomDatabase() {
    abstract fun historyDao(): LocalHistoryDao

    companion object {
        @Volatile private var instance: LanmenixDatabase? = null

        /**
         * Re-checking inside the lock keeps two threads that both saw null from building separate
         * instances; the application context avoids retaining an activity.
         */
        fun get(context: Context): LanmenixDatabase = instance ?: synchronized(this) {
            instance ?: Room.databaseBuilder(
                context.applicationContext,
                LanmenixDatabase::class.java,
                "lanmenix_history_v1.db"
            ).fallbackToDestructiveMigration().build().also { instance = it }
        }
    }
}
