/*
 * Derives a 32-byte root key by feeding three or four X25519 agreements to HKDF-SHA256 under one
 * fixed info string. initiate checks the peer bundle's version and signed prekey, makes a fresh
 * ephemeral key pair, and returns the key with a prekey header. respond computes the same key on
 * the other side from its own private keys and the initiator's public keys.
 */
package com.lanmenix.app.crypto.v1

object X3dh {
    private val info = CryptoEncoding.utf8("LANMENIX-X3DH-v1")

    data class InitiatorResult(
        val rootKey: ByteArray,
        val ephemeralPrivate: ByteArray,
        val ephemeralPublic: ByteArray,
        val remoteSignedPrekeyPublic: ByteArray,
        val header: RatchetHeader,
    )

    fun initiate(
        chatId: String,
        senderDeviceId: String,
        recipientDeviceId: String,
        localIdentityDhPrivate: ByteArray,
        remoteBundle: E2eePreKeyBundle,
    ): InitiatorResult {
        // Any version other than 1 throws IllegalArgumentException before any key is decoded.
        require(remoteBundle.protocolVersion == 1) { "Unsupported peer E2EE protocol" }
        val remoteIdentity = CryptoEncoding.b64UrlDecode(remoteBundle.identityDhPublic)
        val remoteIdentitySigning = CryptoEncoding.b64UrlDecode(remoteBundle.identitySigningPublic)
        val remoteSignedPrekey = CryptoEncoding.b64UrlDecode(remoteBundle.signedPrekeyPublic)
        val signature = CryptoEncoding.b64UrlDecode(remoteBundle.signedPrekeySignature)
        // The signed prekey must verify under the peer's signing key, or initiation throws.
        require(Curve25519Primitives.verifyEd25519(remoteIdentitySigning, remoteSignedPrekey, signature)) {
            "Remote signed prekey signature is invalid"
        }

        val ephemeral = Curve25519Primitives.generateX25519KeyPair()
        val dh1 = Curve25519Primitives.x25519(localIdentityDhPrivate, remoteSignedPrekey)
        val dh2 = Curve25519Primitives.x25519(ephemeral.privateKey, remoteIdentity)
        val dh3 = Curve25519Primitives.x25519(ephemeral.privateKey, remoteSignedPrekey)
        // Without a one-time prekey this part is empty, so HKDF gets only three agreements.
        val dh4 = remoteBundle.oneTimePrekeyPublic
            ?.let { Curve25519Primitives.x25519(ephemeral.privateKey, CryptoEncoding.b64UrlDecode(it)) }
            ?: ByteArray(0)

        // The order of concatenation must match respond, where each dh pairs the same two keys
        // from the other side.
        val root = HkdfSha256.derive(dh1 + dh2 + dh3 + dh4, info = info, length = 32)
        return InitiatorResult(
            rootKey = root,
            ephemeralPrivate = ephemeral.privateKey,
            ephemeralPublic = ephemeral.publicKey,
            remoteSignedPrekeyPublic = remoteSignedPrekey,
            header = RatchetHeader(
                type = "prekey",
                chatId = chatId,
                senderDeviceId = senderDeviceId,
                recipientDeviceId = recipientDeviceId,
                ratchetPublic = CryptoEncoding.b64Url(ephemeral.publicKey),
                previousChainLength = 0,
                messageNumber = 0,
                initiatorEphemeralPublic = CryptoEncoding.b64Url(ephemeral.publicKey),
                signedPrekeyId = remoteBundle.signedPrekeyId,
                oneTimePrekeyId = remoteBundle.oneTimePrekeyId,
            ),
        )
    }

    fun respond(
        localIdentityDhPrivate: ByteArray,
        localSignedPrekeyPrivate: ByteArray,
        localOneTimePrekeyPrivate: ByteArray?,
        initiatorIdentityPublic: ByteArray,
        initiatorEphemeralPublic: ByteArray,
    ): ByteArray {
        val dh1 = Curve25519Primitives.x25519(localSignedPrekeyPrivate, initiatorIdentityPublic)
        val dh2 = Curve25519Primitives.x25519(localIdentityDhPrivate, initiatorEphemeralPublic)
        val dh3 = Curve25519Primitives.x25519(localSignedPrekeyPrivate, initiatorEphemeralPublic)
        // A null one-time private key leaves dh4 empty. This matches an initiator whose bundle had
        // no one-time prekey.
        val dh4 = localOneTimePrekeyPrivate?.let { Curve25519Primitives.x25519(it, initiatorEphemeralPublic) }
            ?: ByteArray(0)
        return HkdfSha256.derive(dh1 + dh2 + dh3 + dh4, info = info, length = 32)
    }
}
