package com.lanmenix.app.crypto.v1

import javax.crypto.Cipher
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.SecretKeySpec

/** AES-256-GCM with a fresh 12-byte IV per message and a 128-bit tag appended to the ciphertext. */
object Aes256Gcm {
    class Sealed(val iv: ByteArray, val ciphertext: ByteArray)

    fun encrypt(key: ByteArray, plaintext: ByteArray, associatedData: ByteArray): Sealed {
        val iv = ByteArray(12).also { java.security.SecureRandom().nextBytes(it) }
        return Sealed(iv, cipher(Cipher.ENCRYPT_MODE, key, iv, associatedData).doFinal(plaintext))
    }

    fun decrypt(key: ByteArray, iv: ByteArray, ciphertext: ByteArray, associatedData: ByteArray): ByteArray =
        cipher(Cipher.DECRYPT_MODE, key, iv, associatedData).doFinal(ciphertext)

    private fun cipher(mode: Int, key: ByteArray, iv: ByteArray, associatedData: ByteArray) =
        Cipher.getInstance("AES/GCM/NoPadding").apply {
            init(mode, SecretKeySpec(key, "AES"), GCMParameterSpec(128, iv))
            updateAAD(associatedData)
        }
}
