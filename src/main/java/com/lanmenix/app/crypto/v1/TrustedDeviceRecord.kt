/*
 * Serializable record of a user device's fingerprint, trust flag and update time.
 */
package com.lanmenix.app.crypto.v1

import kotlinx.serialization.Serializable

@Serializable
internal data class TrustedDeviceRecord(
    val userId: String,
    val deviceId: String,
    val fingerprint: String,
    val trusted: Boolean,
    val updatedAt: Long,
)
