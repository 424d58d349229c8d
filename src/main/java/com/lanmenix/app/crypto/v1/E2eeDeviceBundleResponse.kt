/*
 * Serializable response with a status, pre-key bundles (empty when absent) and an optional
 * message.
 */
package com.lanmenix.app.crypto.v1

import kotlinx.serialization.Serializable

@Serializable
data class E2eeDeviceBundleResponse(
    val status: String,
    val bundles: List<E2eePreKeyBundle> = emptyList(),
    val message: String? = null,
)
