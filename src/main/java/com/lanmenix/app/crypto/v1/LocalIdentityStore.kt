/*
 * Keeps one device's end-to-end encryption keys for each storage scope. It stores two JSON blobs
 * in AndroidKeystoreBlobStore: an identity record (identity DH and signing key pairs, the current
 * and one previous signed prekey, the next one-time prekey id) and a list of one-time prekeys.
 * loadOrCreate provisions a scope on first use and returns the public bundle to upload. The rotate
 * and replenish paths write new keys, then rebuild that bundle through loadOrCreate. The identity
 * and signed-prekey getters throw if the scope was never provisioned, and recovery export and
 * import move both blobs as one string.
 */
package com.lanmenix.app.crypto.v1

import android.content.Context
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.security.SecureRandom

internal class LocalIdentityStore(context: Context) {
    private val secure = AndroidKeystoreBlobStore(context)
    /**
     * Decoding is strict: a stored or imported blob with a field the serializers don't declare
     * makes decodeFromString throw. encodeDefaults writes fields even when they hold default
     * values.
     */
    private val json = Json { ignoreUnknownKeys = false; encodeDefaults = true }
    private val random = SecureRandom()

    fun loadOrCreate(storageScope: String, deviceId: String): E2eeDeviceBundleUpload {
        val identity = loadIdentity(storageScope) ?: createIdentity(storageScope, deviceId)
        // A scope already provisioned for another deviceId fails here with
        // IllegalArgumentException, and nothing is overwritten; a freshly created identity always
        // passes.
        require(identity.deviceId == deviceId) { "Local E2EE scope is bound to another device" }
        // The bundle carries the public half of every stored one-time prekey, not a subset.
        val oneTime = loadOneTimePrekeys(storageScope)
        return E2eeDeviceBundleUpload(
            deviceId = identity.deviceId,
            registrationId = identity.registrationId,
            identityDhPublic = identity.identityDhPublic,
            identitySigningPublic = identity.identitySigningPublic,
            signedPrekeyId = identity.signedPrekeyId,
            signedPrekeyPublic = identity.signedPrekeyPublic,
            signedPrekeySignature = identity.signedPrekeySignature,
            oneTimePrekeys = oneTime.map { E2eeOneTimePreKey(it.prekeyId, it.publicKey) }
        )
    }

    fun identityDhPrivate(storageScope: String): ByteArray =
        CryptoEncoding.b64UrlDecode(requireIdentity(storageScope).identityDhPrivate)

    fun signedPrekeyPrivate(storageScope: String, signedPrekeyId: Int? = null): ByteArray =
        CryptoEncoding.b64UrlDecode(signedPrekeyPair(storageScope, signedPrekeyId).first)

    fun signedPrekeyPublic(storageScope: String, signedPrekeyId: Int? = null): ByteArray =
        CryptoEncoding.b64UrlDecode(signedPrekeyPair(storageScope, signedPrekeyId).second)

    // The private and public key of the signed prekey with this id: the previous one when the id
    // names it, else the current one.
    private fun signedPrekeyPair(storageScope: String, signedPrekeyId: Int?): Pair<String, String> {
        val identity = requireIdentity(storageScope)
        // Any id other than the previous one, including null or an older id, yields the current
        // key pair.
        return if (signedPrekeyId != null && signedPrekeyId == identity.previousSignedPrekeyId) {
            // The non-null assertions rely on rotation setting the three previous fields together.
            identity.previousSignedPrekeyPrivate!! to identity.previousSignedPrekeyPublic!!
        } else {
            identity.signedPrekeyPrivate to identity.signedPrekeyPublic
        }
    }

    fun identityFingerprint(storageScope: String): String {
        val identity = requireIdentity(storageScope)
        // A fixed tag plus both base64url public keys, newline-separated, so a change to either
        // key changes the fingerprint.
        val material = "LANMENIX-E2EE/1\n" + identity.identityDhPublic + "\n" + identity.identitySigningPublic
        val digest = MessageDigest.getInstance("SHA-256").digest(CryptoEncoding.utf8(material))
        // Keeps 16 of the 32 digest bytes as uppercase hex pairs joined by colons, e.g. bytes
        // 0x0A, 0xFF give "0A:FF"; the full result is 47 characters.
        return digest.take(16).joinToString(":") { "%02X".format(it) }
    }

    fun rotateSignedPrekeyAndOneTimePrekeys(storageScope: String, deviceId: String, target: Int = 100): E2eeDeviceBundleUpload {
        // A fresh scope is created here with 100 prekeys, and the loop below then adds target
        // more, giving 200 with the default.
        val existing = loadIdentity(storageScope) ?: createIdentity(storageScope, deviceId)
        require(existing.deviceId == deviceId) { "Local E2EE scope is bound to another device" }
        val newSigned = Curve25519Primitives.generateX25519KeyPair()
        // The identity signing key signs the raw public key bytes of the new signed prekey.
        val signature = Curve25519Primitives.signEd25519(
            CryptoEncoding.b64UrlDecode(existing.identitySigningPrivate),
            newSigned.publicKey
        )
        // Ids continue from the stored counter, e.g. nextOneTimePrekeyId 101 with target 100
        // yields ids 101..200 and stores 201.
        var nextId = existing.nextOneTimePrekeyId
        val prekeys = mutableListOf<LocalOneTimePrekey>()
        repeat(target) {
            val pair = Curve25519Primitives.generateX25519KeyPair()
            prekeys += LocalOneTimePrekey(nextId, CryptoEncoding.b64Url(pair.privateKey), CryptoEncoding.b64Url(pair.publicKey))
            nextId += 1
        }
        // Only one previous signed prekey is kept: with id 3 current, rotation makes 4 current and
        // 3 previous, and the old previous pair is dropped.
        val updated = existing.copy(
            signedPrekeyId = existing.signedPrekeyId + 1,
            signedPrekeyPrivate = CryptoEncoding.b64Url(newSigned.privateKey),
            signedPrekeyPublic = CryptoEncoding.b64Url(newSigned.publicKey),
            signedPrekeySignature = CryptoEncoding.b64Url(signature),
            nextOneTimePrekeyId = nextId,
            previousSignedPrekeyId = existing.signedPrekeyId,
            previousSignedPrekeyPrivate = existing.signedPrekeyPrivate,
            previousSignedPrekeyPublic = existing.signedPrekeyPublic
        )
        saveIdentity(storageScope, updated)
        // New prekeys are appended; existing unconsumed ones stay stored and stay in the bundle.
        saveOneTimePrekeys(storageScope, loadOneTimePrekeys(storageScope) + prekeys)
        // Reloads from storage so the returned bundle reflects what was just written.
        return loadOrCreate(storageScope, deviceId)
    }

    /**
     * A lookup only; the key stays stored. A null or unknown id returns null.
     */
    fun oneTimePrekeyPrivate(storageScope: String, prekeyId: Int?): ByteArray? =
        loadOneTimePrekeys(storageScope).firstOrNull { it.prekeyId == prekeyId }?.let { CryptoEncoding.b64UrlDecode(it.privateKey) }

    /**
     * Removes the key so a later call with the same id returns null. When the id is null or
     * absent, nothing is written.
     */
    fun consumeOneTimePrekey(storageScope: String, prekeyId: Int?): ByteArray? {
        if (prekeyId == null) return null
        val current = loadOneTimePrekeys(storageScope).toMutableList()
        val row = current.firstOrNull { it.prekeyId == prekeyId } ?: return null
        // removeAll drops every row with this id, duplicates included.
        current.removeAll { it.prekeyId == prekeyId }
        saveOneTimePrekeys(storageScope, current)
        return CryptoEncoding.b64UrlDecode(row.privateKey)
    }

    /**
     * Returns null when no upload is needed. Below minimum it fills up to target: with 19 left and
     * the defaults, it generates 81 keys.
     */
    fun replenishIfLow(storageScope: String, minimum: Int = 20, target: Int = 100): E2eeDeviceBundleUpload? {
        val identity = requireIdentity(storageScope)
        val current = loadOneTimePrekeys(storageScope).toMutableList()
        if (current.size >= minimum) return null
        var nextId = identity.nextOneTimePrekeyId
        while (current.size < target) {
            val pair = Curve25519Primitives.generateX25519KeyPair()
            current += LocalOneTimePrekey(nextId, CryptoEncoding.b64Url(pair.privateKey), CryptoEncoding.b64Url(pair.publicKey))
            nextId += 1
        }
        saveOneTimePrekeys(storageScope, current)
        // The counter is saved after the prekey list, advanced by exactly the number generated.
        saveIdentity(storageScope, identity.copy(nextOneTimePrekeyId = nextId))
        return loadOrCreate(storageScope, identity.deviceId)
    }

    private fun createIdentity(storageScope: String, deviceId: String): LocalIdentityRecord {
        val dh = Curve25519Primitives.generateX25519KeyPair()
        val signing = Curve25519Primitives.generateEd25519KeyPair()
        val signed = Curve25519Primitives.generateX25519KeyPair()
        val signedSignature = Curve25519Primitives.signEd25519(signing.privateKey, signed.publicKey)
        val identity = LocalIdentityRecord(
            deviceId = deviceId,
            registrationId = random.nextInt(16383) + 1,
            identityDhPrivate = CryptoEncoding.b64Url(dh.privateKey),
            identityDhPublic = CryptoEncoding.b64Url(dh.publicKey),
            identitySigningPrivate = CryptoEncoding.b64Url(signing.privateKey),
            identitySigningPublic = CryptoEncoding.b64Url(signing.publicKey),
            signedPrekeyId = 1,
            signedPrekeyPrivate = CryptoEncoding.b64Url(signed.privateKey),
            signedPrekeyPublic = CryptoEncoding.b64Url(signed.publicKey),
            signedPrekeySignature = CryptoEncoding.b64Url(signedSignature),
            nextOneTimePrekeyId = 1
        )
        // The identity is first saved with counter 1, then rewritten with 101 once prekeys 1..100
        // are stored.
        saveIdentity(storageScope, identity)
        val prekeys = (1..100).map {
            val pair = Curve25519Primitives.generateX25519KeyPair()
            LocalOneTimePrekey(it, CryptoEncoding.b64Url(pair.privateKey), CryptoEncoding.b64Url(pair.publicKey))
        }
        saveOneTimePrekeys(storageScope, prekeys)
        val completed = identity.copy(nextOneTimePrekeyId = 101)
        saveIdentity(storageScope, completed)
        return completed
    }

    /**
     * Null when the alias holds no blob; malformed JSON throws instead of returning null.
     */
    private fun loadIdentity(storageScope: String): LocalIdentityRecord? =
        secure.get(identityAlias(storageScope))?.let { json.decodeFromString(LocalIdentityRecord.serializer(), CryptoEncoding.text(it)) }

    private fun requireIdentity(storageScope: String): LocalIdentityRecord =
        loadIdentity(storageScope) ?: throw IllegalStateException("Local E2EE identity is not provisioned")

    private fun saveIdentity(storageScope: String, value: LocalIdentityRecord) {
        secure.put(identityAlias(storageScope), CryptoEncoding.utf8(json.encodeToString(LocalIdentityRecord.serializer(), value)))
    }

    /**
     * An absent blob reads as an empty list.
     */
    private fun loadOneTimePrekeys(storageScope: String): List<LocalOneTimePrekey> =
        secure.get(prekeyAlias(storageScope))?.let {
            json.decodeFromString(ListSerializer(LocalOneTimePrekey.serializer()), CryptoEncoding.text(it))
        }.orEmpty()

    private fun saveOneTimePrekeys(storageScope: String, value: List<LocalOneTimePrekey>) {
        secure.put(prekeyAlias(storageScope), CryptoEncoding.utf8(json.encodeToString(ListSerializer(LocalOneTimePrekey.serializer()), value)))
    }
    /**
     * Output is base64url of the UTF-8 text "<identity blob b64url>.<prekey blob b64url>". It
     * carries the private keys, and missing prekeys export as the JSON "[]".
     */
    fun exportRecoveryIdentity(storageScope: String): String {
        val identity = secure.get(identityAlias(storageScope)) ?: throw IllegalStateException("Local E2EE identity is not provisioned")
        val prekeys = secure.get(prekeyAlias(storageScope)) ?: CryptoEncoding.utf8("[]")
        return CryptoEncoding.b64Url(CryptoEncoding.utf8(CryptoEncoding.b64Url(identity) + "." + CryptoEncoding.b64Url(prekeys)))
    }

    fun importRecoveryIdentity(storageScope: String, encoded: String) {
        val decoded = CryptoEncoding.text(CryptoEncoding.b64UrlDecode(encoded))
        // The base64url alphabet has no '.', so the first dot separates the two blobs.
        val parts = decoded.split('.', limit = 2)
        require(parts.size == 2) { "Invalid recovery identity payload" }
        val identity = CryptoEncoding.b64UrlDecode(parts[0])
        val prekeys = CryptoEncoding.b64UrlDecode(parts[1])
        // Parse before persisting to reject corrupt payloads early.
        json.decodeFromString(LocalIdentityRecord.serializer(), CryptoEncoding.text(identity))
        json.decodeFromString(ListSerializer(LocalOneTimePrekey.serializer()), CryptoEncoding.text(prekeys))
        // Replaces any existing blobs in this scope without a deviceId check; a later loadOrCreate
        // with a different deviceId then fails its require.
        secure.put(identityAlias(storageScope), identity)
        secure.put(prekeyAlias(storageScope), prekeys)
    }


    /**
     * Aliases hold a 64-character lowercase hex SHA-256 of the scope, so each scope maps to the
     * same pair of aliases on every call.
     */
    private fun identityAlias(storageScope: String) = "e2ee.identity." + scopeDigest(storageScope)
    private fun prekeyAlias(storageScope: String) = "e2ee.opk." + scopeDigest(storageScope)
    private fun scopeDigest(storageScope: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(CryptoEncoding.utf8(storageScope))
        return digest.joinToString("") { byte -> "%02x".format(byte) }
    }
}
