/*
 * Holds one device's key material for kotlinx.serialization: registration, device and prekey IDs,
 * with public keys and a signature as strings, and snake_case JSON names mapped to camelCase
 * properties.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * No field has a default, so decoding fails if any key is missing.
 */
@Serializable
data class PreKeyBundleDto(
    @SerialName("registration_id") val registrationId: Int,
    @SerialName("device_id") val deviceId: Int,
    @SerialName("prekey_id") val prekeyId: Int,
    @SerialName("prekey_public") val prekeyPublic: String,
    @SerialName("signed_prekey_id") val signedPrekeyId: Int,
    @SerialName("signed_prekey_public") val signedPrekeyPublic: String,
    @SerialName("signed_prekey_signature") val signedPrekeySignature: String,
    @SerialName("identity_key") val identityKey: String
)
