package com.lanmenix.app.crypto.v1

import com.google.crypto.tink.subtle.AesGcmHkdfStreaming
import java.io.File
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.security.SecureRandom

/**
 * Attachments are sealed file to file with a fresh 256-bit key per file, as Tink's segmented
 * AES-GCM stream, so a changed byte anywhere fails when it is read back.
 */
object E2eeAttachmentCrypto {
    /** The file key, the plaintext size and the lowercase hex SHA-256 of the plaintext. */
    class Result(val key: ByteArray, val plaintextBytes: Long, val sha256: String)

    fun encrypt(source: File, destination: File): Result {
        val key = ByteArray(32).also { SecureRandom().nextBytes(it) }
        val digest = MessageDigest.getInstance("SHA-256")
        val size = DigestInputStream(source.inputStream(), digest).use { input ->
            streaming(key).newEncryptingStream(destination.outputStream(), ByteArray(0)).use { input.copyTo(it) }
        }
        return Result(key, size, hex(digest.digest()))
    }

    fun openDecryptedStream(encryptedFile: File, fileKey: ByteArray): InputStream =
        streaming(fileKey).newDecryptingStream(encryptedFile.inputStream(), ByteArray(0))

    fun decryptToFile(encryptedFile: File, plaintextDestination: File, fileKey: ByteArray): Result {
        val digest = MessageDigest.getInstance("SHA-256")
        val size = DigestInputStream(openDecryptedStream(encryptedFile, fileKey), digest).use { input ->
            plaintextDestination.outputStream().use { input.copyTo(it) }
        }
        return Result(fileKey, size, hex(digest.digest()))
    }

    private fun streaming(key: ByteArray) = AesGcmHkdfStreaming(key, "HmacSha256", 32, 64 * 1024, 0)

    private fun hex(bytes: ByteArray) = bytes.joinToString("") { "%02x".format(it) }
}
