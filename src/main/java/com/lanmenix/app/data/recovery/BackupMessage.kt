/*
 * Serializable pairing of a stored message entity with optional plaintext.
 */
package com.lanmenix.app.data.recovery

import com.lanmenix.app.data.local.LocalMessageEntity
import kotlinx.serialization.Serializable

@Serializable
data class BackupMessage(
    val item: LocalMessageEntity,
    val plaintext: String?
)
