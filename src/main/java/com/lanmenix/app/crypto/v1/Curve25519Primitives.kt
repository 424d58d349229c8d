package com.lanmenix.app.crypto.v1

import com.google.crypto.tink.subtle.Ed25519Sign
import com.google.crypto.tink.subtle.Ed25519Verify
import com.google.crypto.tink.subtle.X25519
import java.security.GeneralSecurityException

/** X25519 agreement and Ed25519 signatures on raw 32-byte keys, done by Tink's subtle classes. */
object Curve25519Primitives {
    class KeyPair(val privateKey: ByteArray, val publicKey: ByteArray)

    fun generateX25519KeyPair(): KeyPair = X25519.generatePrivateKey().let { KeyPair(it, X25519.publicFromPrivate(it)) }

    fun x25519(privateKey: ByteArray, publicKey: ByteArray): ByteArray = X25519.computeSharedSecret(privateKey, publicKey)

    fun generateEd25519KeyPair(): KeyPair = Ed25519Sign.KeyPair.newKeyPair().let { KeyPair(it.privateKey, it.publicKey) }

    fun signEd25519(privateKey: ByteArray, message: ByteArray): ByteArray = Ed25519Sign(privateKey).sign(message)

    fun verifyEd25519(publicKey: ByteArray, message: ByteArray, signature: ByteArray): Boolean = try {
        Ed25519Verify(publicKey).verify(signature, message)
        true
    } catch (_: GeneralSecurityException) {
        false
    }
}
