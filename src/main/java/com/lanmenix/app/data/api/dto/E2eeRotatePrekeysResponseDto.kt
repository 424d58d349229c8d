/*
 * Carries the server's reply after rotating end-to-end encryption prekeys, decoded from JSON with
 * kotlinx.serialization.
 */
package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Only status is required; an absent key decodes as null, or as zero for oneTimePrekeys.
 */
@Serializable
data class E2eeRotatePrekeysResponseDto(
    val status: String,
    @SerialName("device_id") val deviceId: String? = null,
    @SerialName("signed_prekey_id") val signedPrekeyId: Int? = null,
    @SerialName("one_time_prekeys") val oneTimePrekeys: Int = 0,
    val fingerprint: String? = null,
    val message: String? = null,
)
