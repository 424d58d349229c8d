package com.lanmenix.app.crypto.v1

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

/** Devices marked trusted per account scope, each bound to the fingerprint it had then. */
class E2eeTrustStore(context: Context) {
    private val secure = AndroidKeystoreBlobStore(context)
    private val records = ListSerializer(TrustedDeviceRecord.serializer())

    fun setTrusted(scope: String, userId: String, deviceId: String, fingerprint: String, trusted: Boolean) {
        val alias = "e2ee.trust.$scope"
        val current = secure.get(alias)?.let { Json.decodeFromString(records, CryptoEncoding.text(it)) }.orEmpty()
        val updated = current.filterNot { it.userId == userId && it.deviceId == deviceId } +
            TrustedDeviceRecord(userId, deviceId, fingerprint, trusted, System.currentTimeMillis())
        secure.put(alias, CryptoEncoding.utf8(Json.encodeToString(records, updated)))
    }
}
