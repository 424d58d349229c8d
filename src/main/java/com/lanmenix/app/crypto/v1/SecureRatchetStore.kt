/*
 * Stores ratchet state for each local scope, chat and peer device as UTF-8 JSON in a
 * keystore-backed blob store, under a hashed alias. load returns null when nothing is stored under
 * that alias.
 */
package com.lanmenix.app.crypto.v1

import android.content.Context
import java.security.MessageDigest
import kotlinx.serialization.json.Json

class SecureRatchetStore(context: Context) {
    private val blobStore = AndroidKeystoreBlobStore(context)
    private val json = Json {
        encodeDefaults = true
        // Unknown JSON keys make decoding throw rather than being skipped.
        ignoreUnknownKeys = false
    }

    fun load(localScope: String, chatId: String, peerDeviceId: String): RatchetState? {
        val encoded = blobStore.get(alias(localScope, chatId, peerDeviceId)) ?: return null
        return json.decodeFromString(RatchetState.serializer(), CryptoEncoding.text(encoded))
    }

    fun save(localScope: String, chatId: String, peerDeviceId: String, state: RatchetState) {
        blobStore.put(
            alias(localScope, chatId, peerDeviceId),
            CryptoEncoding.utf8(json.encodeToString(RatchetState.serializer(), state)),
        )
    }

    fun delete(localScope: String, chatId: String, peerDeviceId: String) {
        blobStore.remove(alias(localScope, chatId, peerDeviceId))
    }

    private fun alias(localScope: String, chatId: String, peerDeviceId: String): String {
        // Hashing the colon-joined triple gives a 64-character lowercase hex alias, so the raw
        // identifiers never appear in the alias.
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(CryptoEncoding.utf8("$localScope:$chatId:$peerDeviceId"))
            .joinToString("") { "%02x".format(it) }
        return "e2ee.ratchet.$digest"
    }
}
