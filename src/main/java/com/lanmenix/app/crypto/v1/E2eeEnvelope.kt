/*
 * Serializable envelope holding a ratchet header, IV and ciphertext; version serializes as "v",
 * defaulting to 1.
 */
package com.lanmenix.app.crypto.v1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class E2eeEnvelope(
    @SerialName("v")
    val version: Int = 1,
    val header: RatchetHeader,
    val iv: String,
    val ciphertext: String,
)
