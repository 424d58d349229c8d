package com.lanmenix.app.data.api.dto

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One public one-time prekey, keyed like the prekey fields of PreKeyBundleDto.
 */
@Serializable
data class OneTimePreKeyDto(
    @SerialName("prekey_id") val prekeyId: Int,
    @SerialName("prekey_public") val prekeyPublic: String,
)
