package com.lanmenix.app.crypto.v1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One public one-time prekey as uploaded with the device bundle; the private half stays in
 * LocalIdentityStore.
 */
@Serializable
data class E2eeOneTimePreKey(
    @SerialName("prekey_id") val prekeyId: Int,
    @SerialName("public_key") val publicKey: String,
)
