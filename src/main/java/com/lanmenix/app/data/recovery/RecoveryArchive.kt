/*
 * Serializable snapshot bundling account scope, identity, installation id, chats, backup messages
 * and offline queue entries.
 */
package com.lanmenix.app.data.recovery

import com.lanmenix.app.data.local.LocalChatEntity
import com.lanmenix.app.data.local.OfflineQueueEntity
import kotlinx.serialization.Serializable

@Serializable
data class RecoveryArchive(
    val version: Int = 1,
    val accountScope: String,
    val identity: String,
    val deviceInstallationId: String,
    val chats: List<LocalChatEntity>,
    val messages: List<BackupMessage>,
    val queue: List<OfflineQueueEntity>,
    val createdAt: Long = System.currentTimeMillis()
)
