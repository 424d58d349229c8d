/*
 * Holds a device's registration id, identity key, one signed prekey with its signature, and a
 * batch of one-time prekeys, serialized as a snake_case JSON request body.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class UploadPreKeysRequestDto(
    @SerialName("registration_id") val registrationId: Int,
    @SerialName("device_id") val deviceId: Int,
    @SerialName("identity_key") val identityKey: String,
    @SerialName("signed_prekey_id") val signedPrekeyId: Int,
    @SerialName("signed_prekey_public") val signedPrekeyPublic: String,
    @SerialName("signed_prekey_signature") val signedPrekeySignature: String,
    @SerialName("one_time_prekeys") val oneTimePrekeys: List<OneTimePreKeyDto>
)
