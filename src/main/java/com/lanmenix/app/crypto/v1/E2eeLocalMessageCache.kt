/*
 * Stores message content as JSON text in a Keystore-backed blob store, keyed by scope, chat and
 * message ID; load returns null when no blob exists under that key.
 */
package com.lanmenix.app.crypto.v1

import android.content.Context
import java.security.MessageDigest
import kotlinx.serialization.json.Json

class E2eeLocalMessageCache(context: Context) {
    private val secure = AndroidKeystoreBlobStore(context)
    private val json = Json {
        encodeDefaults = true
        // Strict decoding: a stored blob with fields unknown to E2eeContent makes load throw
        // instead of ignoring them.
        ignoreUnknownKeys = false
    }

    fun save(localScope: String, chatId: String, messageId: String, content: E2eeContent) {
        secure.put(
            alias = alias(localScope, chatId, messageId),
            bytes = CryptoEncoding.utf8(json.encodeToString(E2eeContent.serializer(), content)),
        )
    }

    fun load(localScope: String, chatId: String, messageId: String): E2eeContent? =
        secure.get(alias(localScope, chatId, messageId))?.let { bytes ->
            json.decodeFromString(E2eeContent.serializer(), CryptoEncoding.text(bytes))
        }

    /**
     * Hashes "scope:chat:message", so raw IDs never appear in the alias; for example "a", "b", "c"
     * hash "a:b:c" to 64 lowercase hex characters after the prefix.
     */
    private fun alias(localScope: String, chatId: String, messageId: String): String {
        val digest = MessageDigest.getInstance("SHA-256")
            .digest(CryptoEncoding.utf8("$localScope:$chatId:$messageId"))
            .joinToString("") { "%02x".format(it) }
        return "e2ee.local-message.$digest"
    }
}
