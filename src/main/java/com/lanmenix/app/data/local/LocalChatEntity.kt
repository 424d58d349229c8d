/*
 * Room row for one chat per account scope, keyed by scope plus chat ID, holding its title, type,
 * latest sequence and last message time.
 */
package com.lanmenix.app.data.local

import androidx.room.Entity
import androidx.room.Index
import kotlinx.serialization.Serializable

@Entity(tableName = "local_chats", primaryKeys = ["accountScope", "chatId"], indices = [Index("accountScope"), Index("chatId")])
@Serializable data class LocalChatEntity(
    val localId: String,
    val accountScope: String,
    val chatId: String,
    val title: String = "",
    val chatType: String = "private",
    val lastSequence: Long = 0,
    val lastMessageAt: Long = 0
)
