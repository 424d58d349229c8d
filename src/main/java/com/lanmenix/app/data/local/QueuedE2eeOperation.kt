/*
 * Serializable record of an encrypted content payload together with its target chat, recipient
 * list and server base URL.
 */
package com.lanmenix.app.data.local

import com.lanmenix.app.crypto.v1.E2eeContent
import kotlinx.serialization.Serializable

@Serializable
data class QueuedE2eeOperation(
    val baseUrl: String,
    val chatId: String,
    val recipients: List<String>,
    val content: E2eeContent,
)
