/*
 * Defines a header record that kotlinx.serialization writes and reads under short keys such as v,
 * t and n.
 */
package com.lanmenix.app.crypto.v1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, a missing version becomes 1 and the four missing nullable key and prekey fields
 * become null; all other fields must be present.
 */
@Serializable
data class RatchetHeader(
    @SerialName("v") val version: Int = 1,
    @SerialName("t") val type: String,
    @SerialName("chat") val chatId: String,
    @SerialName("sid") val senderDeviceId: String,
    @SerialName("rid") val recipientDeviceId: String,
    @SerialName("dh") val ratchetPublic: String,
    @SerialName("pn") val previousChainLength: Int,
    @SerialName("n") val messageNumber: Int,
    @SerialName("ik") val initiatorIdentityPublic: String? = null,
    @SerialName("ek") val initiatorEphemeralPublic: String? = null,
    @SerialName("spk") val signedPrekeyId: Int? = null,
    @SerialName("opk") val oneTimePrekeyId: Int? = null
)
