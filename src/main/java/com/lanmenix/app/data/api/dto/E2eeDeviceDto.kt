/*
 * Describes one end-to-end-encryption device as a kotlinx serializable record whose snake_case
 * JSON keys map onto Kotlin properties.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only deviceId and the two identity public keys lack defaults, so decoding fails if any is
 * missing, while absent counts, flags and timestamps fall back to the defaults shown.
 */
@Serializable
data class E2eeDeviceDto(
    @SerialName("device_id") val deviceId: String,
    @SerialName("protocol_version") val protocolVersion: Int = 1,
    @SerialName("registration_id") val registrationId: Int = 0,
    @SerialName("identity_dh_public") val identityDhPublic: String,
    @SerialName("identity_signing_public") val identitySigningPublic: String,
    @SerialName("signed_prekey_id") val signedPrekeyId: Int = 0,
    @SerialName("is_active") val isActive: Boolean = true,
    val trusted: Boolean = false,
    val fingerprint: String = "",
    @SerialName("available_prekeys") val availablePrekeys: Int = 0,
    @SerialName("created_at") val createdAt: String? = null,
    @SerialName("updated_at") val updatedAt: String? = null
)
