package com.lanmenix.app.crypto.v1

import kotlinx.serialization.Serializable

/**
 * Fields are stored under their property names; renaming one makes previously saved records fail
 * to decode.
 */
@Serializable
internal data class LocalIdentityRecord(
    val deviceId: String,
    val registrationId: Int,
    val identityDhPrivate: String,
    val identityDhPublic: String,
    val identitySigningPrivate: String,
    val identitySigningPublic: String,
    val signedPrekeyId: Int,
    val signedPrekeyPrivate: String,
    val signedPrekeyPublic: String,
    val signedPrekeySignature: String,
    val nextOneTimePrekeyId: Int,
    // The signed prekey before the last rotation, for initial messages built from the old bundle.
    val previousSignedPrekeyId: Int? = null,
    val previousSignedPrekeyPrivate: String? = null,
    val previousSignedPrekeyPublic: String? = null,
)
