/*
 * Downloads an end-to-end encrypted attachment into a temporary file next to the destination, then
 * decrypts it into the destination using the base64url-decoded file key. It returns the
 * destination only when the SHA-256 of the decrypted data matches expectedSha256, ignoring case.
 */
package com.lanmenix.app.data.repository

import com.lanmenix.app.crypto.v1.CryptoEncoding
import com.lanmenix.app.crypto.v1.E2eeAttachmentCrypto
import com.lanmenix.app.data.api.LanmenixApi

import java.io.File

internal suspend fun LanmenixApi.downloadEncryptedBlob(chatId: String, fileId: String, destination: File, fileKey: String, expectedSha256: String): File {
    val response = downloadE2eeAttachment(chatId, fileId)
    if (!response.isSuccessful) throw IllegalStateException("Unable to download encrypted attachment: HTTP ${response.code()}")
    val parent = destination.parentFile ?: throw IllegalStateException("Attachment destination has no parent directory")
    parent.mkdirs()
    // The ciphertext is staged in the destination's own directory, which mkdirs creates
    // beforehand. The finally block deletes it whether decryption succeeds or throws.
    val encrypted = File.createTempFile("pg-e2ee-", ".pgf", parent)
    try {
        response.body()?.byteStream()?.use { input -> encrypted.outputStream().use { output -> input.copyTo(output) } } ?: throw IllegalStateException("Empty encrypted attachment response")
        // The hash checked is the one decryptToFile reports for what it wrote. A mismatch makes
        // require throw IllegalArgumentException, and the catch block then deletes the
        // destination.
        val actual = E2eeAttachmentCrypto.decryptToFile(encrypted, destination, CryptoEncoding.b64UrlDecode(fileKey)).sha256
        require(actual.equals(expectedSha256, ignoreCase = true)) { "Attachment integrity check failed" }
        return destination
    } catch (e: Throwable) {
        // Unverified or partial plaintext is not left behind.
        destination.delete()
        throw e
    } finally {
        encrypted.delete()
    }
}
