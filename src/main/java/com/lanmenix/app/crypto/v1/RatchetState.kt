package com.lanmenix.app.crypto.v1

import kotlinx.serialization.Serializable

/**
 * Serializable and mutable; chain keys start null, counters at zero, and skippedKeys empty.
 */
@Serializable
data class RatchetState(
    var rootKey: String,
    var selfDhPrivate: String,
    var selfDhPublic: String,
    var remoteDhPublic: String,
    var sendingChainKey: String? = null,
    var receivingChainKey: String? = null,
    var previousChainLength: Int = 0,
    var sendCount: Int = 0,
    var receiveCount: Int = 0,
    var skippedKeys: MutableMap<String, String> = mutableMapOf()
)
