/*
 * Stores files encrypted in the app's private files directory and returns them as plaintext
 * streams or short-lived plaintext copies. Each cache key maps to one .pgc file laid out as a
 * version byte, an IV-length byte, the IV, then AES-GCM ciphertext. cacheFromStream writes that
 * layout and openDecryptedStream reads it back. Both get their key from secretKey(), which creates
 * the Android Keystore key on first use and reuses it afterwards. createTemporaryDecryptedFile
 * decrypts into the cache directory and prunes copies older than a day on each call.
 */
package com.lanmenix.app.data.secure

import android.content.Context
import android.net.Uri
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import java.io.BufferedInputStream
import java.io.BufferedOutputStream
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.InputStream
import java.security.KeyStore
import javax.crypto.Cipher
import javax.crypto.CipherInputStream
import javax.crypto.CipherOutputStream
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey
import javax.crypto.spec.GCMParameterSpec

class SecureFileCache(private val context: Context) {
    private val encryptedDirectory = File(context.filesDir, "lanmenix_secure_file_cache").apply { mkdirs() }
    /**
     * Holds plaintext copies; createTemporaryDecryptedFile calls mkdirs() again because the system
     * may clear the cache directory.
     */
    private val previewDirectory = File(context.cacheDir, "lanmenix_opened_files").apply { mkdirs() }

    fun cacheFromUri(cacheKey: String, uri: Uri): Long {
        // A null stream from the resolver becomes an exception; use() closes the stream whether
        // caching succeeds or throws.
        val source = context.contentResolver.openInputStream(uri)
            ?: throw IllegalArgumentException("Unable to read the selected file.")
        return source.use { input -> cacheFromStream(cacheKey = cacheKey, input = input) }
    }

    /**
     * Returns the count of plaintext bytes read, not the size of the file written, which also
     * holds the header and the GCM tag.
     */
    fun cacheFromStream(cacheKey: String, input: InputStream): Long {
        val target = encryptedFile(cacheKey)
        // Encryption goes to a .part sibling, so a failure while encrypting never overwrites an
        // existing entry under the same key.
        val temp = File(target.parentFile, "${target.name}.part")
        var totalBytes = 0L
        try {
            BufferedInputStream(input).use { source ->
                BufferedOutputStream(FileOutputStream(temp)).use { output ->
                    val cipher = Cipher.getInstance(TRANSFORMATION)
                    // No IV is passed in, so the cipher generates one, and it must be stored in
                    // the header for decryption to work.
                    cipher.init(Cipher.ENCRYPT_MODE, secretKey())
                    val iv = cipher.iv
                    // Header: format version, IV length, then the IV itself.
                    output.write(CACHE_VERSION)
                    // write(Int) stores a single byte, which is why openDecryptedStream reads the
                    // length with one read(); a 12-byte IV gives a 14-byte header.
                    output.write(iv.size)
                    output.write(iv)
                    // Closing this stream finishes the cipher and writes the GCM tag, so the temp
                    // file is complete only after this block exits.
                    CipherOutputStream(output, cipher).use { encrypted ->
                        val buffer = ByteArray(BUFFER_SIZE)
                        while (true) {
                            val read = source.read(buffer)
                            if (read <= 0) break
                            encrypted.write(buffer, 0, read)
                            totalBytes += read
                        }
                    }
                }
            }
            // If renameTo fails, the content is copied over the target instead and the temp file
            // is deleted.
            if (!temp.renameTo(target)) {
                temp.copyTo(target, overwrite = true)
                temp.delete()
            }
            return totalBytes
        } catch (error: Exception) {
            temp.delete()
            throw error
        }
    }

    fun openDecryptedStream(cacheKey: String): InputStream {
        val raw = BufferedInputStream(FileInputStream(encryptedFile(cacheKey)))
        return try {
            // At end of file read() returns -1, so an empty or truncated file fails the version
            // check.
            val version = raw.read()
            val ivLength = raw.read()
            if (version != CACHE_VERSION) throw IllegalArgumentException("Unsupported local cache format.")
            if (ivLength !in 12..32) throw IllegalArgumentException("Invalid local cache entry.")
            val iv = ByteArray(ivLength)
            var read = 0
            // read() may return fewer bytes than requested, so this loops until the IV is full or
            // the file ends.
            while (read < iv.size) {
                val count = raw.read(iv, read, iv.size - read)
                if (count < 0) throw IllegalArgumentException("Invalid local cache entry.")
                read += count
            }
            val cipher = Cipher.getInstance(TRANSFORMATION)
            cipher.init(Cipher.DECRYPT_MODE, secretKey(), GCMParameterSpec(128, iv))
            CipherInputStream(raw, cipher)
        } catch (error: Exception) {
            // The file is closed here only on failure; on success the returned CipherInputStream
            // owns the handle and the caller must close it.
            raw.close()
            throw error
        }
    }

    fun createTemporaryDecryptedFile(cacheKey: String, displayName: String): File {
        previewDirectory.mkdirs()
        // Files last modified more than 86,400,000 ms (24 hours) ago are deleted.
        previewDirectory.listFiles()
            ?.filter { System.currentTimeMillis() - it.lastModified() > TEMP_FILE_MAX_AGE_MS }
            ?.forEach { it.delete() }

        // Characters other than letters, digits, dot, underscore, space and hyphen become
        // underscores, so "report (1).pdf" becomes "report _1_.pdf"; a blank result becomes
        // "attachment".
        val safeName = displayName
            .replace(Regex("[^A-Za-z0-9._ -]"), "_")
            .take(120)
            .ifBlank { "attachment" }
        // The first 12 characters of the key prefix the name, and FileOutputStream overwrites any
        // file already at that path.
        val target = File(previewDirectory, "${cacheKey.take(12)}_$safeName")
        openDecryptedStream(cacheKey).use { input ->
            BufferedOutputStream(FileOutputStream(target)).use { output -> input.copyTo(output) }
        }
        return target
    }

    fun has(cacheKey: String): Boolean = encryptedFile(cacheKey).exists()

    /**
     * Plaintext copies made from this entry stay until they are pruned or cleared.
     */
    fun remove(cacheKey: String) {
        encryptedFile(cacheKey).delete()
    }

    fun clearTemporaryOpenedFiles() {
        previewDirectory.listFiles()?.forEach { it.delete() }
    }

    private fun encryptedFile(cacheKey: String): File = File(encryptedDirectory, "$cacheKey.pgc")

    private fun secretKey(): SecretKey {
        // load(null) must run before the Android Keystore can be queried.
        val keyStore = KeyStore.getInstance(ANDROID_KEYSTORE).apply { load(null) }
        val existingKey = keyStore.getEntry(KEY_ALIAS, null) as? KeyStore.SecretKeyEntry
        if (existingKey != null) return existingKey.secretKey

        val generator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_KEYSTORE)
        // The AES-256 key is restricted to GCM with no padding to match TRANSFORMATION, and it
        // needs no user authentication.
        val spec = KeyGenParameterSpec.Builder(
            KEY_ALIAS,
            KeyProperties.PURPOSE_ENCRYPT or KeyProperties.PURPOSE_DECRYPT,
        )
            .setKeySize(256)
            .setBlockModes(KeyProperties.BLOCK_MODE_GCM)
            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_NONE)
            .setUserAuthenticationRequired(false)
            .build()
        generator.init(spec)
        return generator.generateKey()
    }

    private companion object {
        const val ANDROID_KEYSTORE = "AndroidKeyStore"
        const val KEY_ALIAS = "lanmenix_demo_file_cache_key_v1"
        const val TRANSFORMATION = "AES/GCM/NoPadding"
        const val BUFFER_SIZE = 64 * 1024
        const val CACHE_VERSION = 1
        const val TEMP_FILE_MAX_AGE_MS = 24L * 60L * 60L * 1000L
    }
}
