/*
 * Holds one device's public key bundle as a serializable record: identity DH and signing keys, a
 * signed prekey with its signature, and a list of one-time prekeys.
 */
package com.lanmenix.app.crypto.v1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class E2eeDeviceBundleUpload(
    @SerialName("protocol_version")
    val protocolVersion: Int = 1,
    @SerialName("device_id")
    val deviceId: String,
    @SerialName("registration_id")
    val registrationId: Int,
    @SerialName("identity_dh_public")
    val identityDhPublic: String,
    @SerialName("identity_signing_public")
    val identitySigningPublic: String,
    @SerialName("signed_prekey_id")
    val signedPrekeyId: Int,
    @SerialName("signed_prekey_public")
    val signedPrekeyPublic: String,
    @SerialName("signed_prekey_signature")
    val signedPrekeySignature: String,
    @SerialName("one_time_prekeys")
    val oneTimePrekeys: List<E2eeOneTimePreKey>
)
