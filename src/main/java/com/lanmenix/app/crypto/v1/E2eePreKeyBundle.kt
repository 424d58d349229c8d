/*
 * Holds a device's public key material as a kotlinx.serialization data class whose properties map
 * to snake_case keys when encoded or decoded.
 */
package com.lanmenix.app.crypto.v1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The one-time prekey id and public key each default to null, so input lacking them still decodes,
 * and a missing protocol_version decodes as 1.
 */
@Serializable
data class E2eePreKeyBundle(
    @SerialName("protocol_version") val protocolVersion: Int = 1,
    @SerialName("device_id") val deviceId: String,
    @SerialName("registration_id") val registrationId: Int,
    @SerialName("identity_dh_public") val identityDhPublic: String,
    @SerialName("identity_signing_public") val identitySigningPublic: String,
    @SerialName("signed_prekey_id") val signedPrekeyId: Int,
    @SerialName("signed_prekey_public") val signedPrekeyPublic: String,
    @SerialName("signed_prekey_signature") val signedPrekeySignature: String,
    @SerialName("one_time_prekey_id") val oneTimePrekeyId: Int? = null,
    @SerialName("one_time_prekey_public") val oneTimePrekeyPublic: String? = null,
)
