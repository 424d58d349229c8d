/*
 * Keeps history text as blobs under fresh keys and returns each key Base64-encoded as the
 * reference that decrypt decodes to read the blob back.
 */
package com.lanmenix.app.data.local

import android.content.Context
import android.util.Base64
import com.lanmenix.app.crypto.v1.AndroidKeystoreBlobStore
import java.nio.charset.StandardCharsets
import java.util.UUID

class LocalHistoryCipher(context: Context) {
    private val store = AndroidKeystoreBlobStore(context)

    // Keeps the plaintext in the keystore-backed blob store and returns a Base64 reference to its key.
    fun encrypt(scope: String, plaintext: String): String {
        // The random UUID gives each call its own entry, even when the same text is stored twice.
        val key = "history/${scope.hashCode()}/${UUID.randomUUID()}"
        store.put(key, plaintext.toByteArray(StandardCharsets.UTF_8))
        return Base64.encodeToString(key.toByteArray(StandardCharsets.UTF_8), Base64.NO_WRAP)
    }

    fun decrypt(reference: String?): String? {
        // Null, blank, undecodable or unknown references all yield null rather than an error.
        if (reference.isNullOrBlank()) return null
        return runCatching {
            val key = String(Base64.decode(reference, Base64.NO_WRAP), StandardCharsets.UTF_8)
            store.get(key)?.toString(StandardCharsets.UTF_8)
        }.getOrNull()
    }
}
