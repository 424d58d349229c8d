/*
 * Room row for one locally stored chat message, keyed by localId and also serializable with
 * kotlinx.serialization.
 */
package com.lanmenix.app.data.local

import androidx.room.Entity
import androidx.room.PrimaryKey
import kotlinx.serialization.Serializable

/**
 * If not passed, updatedAt takes the current epoch milliseconds at construction and
 * serverMessageId stays null.
 */
@Entity(tableName = "local_messages")
@Serializable
data class LocalMessageEntity(
    @PrimaryKey val localId: String,
    val accountScope: String,
    val chatId: String,
    val messageId: String,
    val clientMessageId: String,
    val senderUserId: String,
    val senderName: String,
    val senderDeviceId: String,
    val createdAt: String?,
    val sequence: Long,
    val encryptedContent: String?,
    val decryptError: String?,
    val status: String,
    val updatedAt: Long = System.currentTimeMillis(),
    val serverMessageId: String? = null
)
