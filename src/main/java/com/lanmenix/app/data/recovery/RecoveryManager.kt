/*
 * Builds, uploads, downloads and restores a backup of one account's local chat data and recovery
 * identity, encrypted with a secret the user supplies. createBackup gathers the current scope's
 * chats, queue rows and messages (decrypted from local storage) and serializes them to JSON. It
 * encrypts the JSON with AES-GCM under a PBKDF2 key derived from the secret and uploads it with a
 * SHA-256 checksum. restore reverses these steps: it checks the checksum, decrypts, and restores
 * the installation id before recomputing the scope. It then replaces that scope's rows and
 * re-encrypts message text locally.
 */
package com.lanmenix.app.data.recovery

import android.content.Context
import android.util.Base64
import com.lanmenix.app.crypto.v1.CryptoEncoding
import com.lanmenix.app.crypto.v1.LocalIdentityStore
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.dto.RecoveryBackupStatusDto
import com.lanmenix.app.data.api.dto.RecoveryBackupUploadDto
import com.lanmenix.app.data.local.LocalHistoryCipher
import com.lanmenix.app.data.local.LanmenixDatabase
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.serialization.json.Json
import java.security.MessageDigest
import java.security.SecureRandom
import java.util.Locale
import java.util.UUID
import javax.crypto.Cipher
import javax.crypto.SecretKeyFactory
import javax.crypto.spec.GCMParameterSpec
import javax.crypto.spec.PBEKeySpec
import javax.crypto.spec.SecretKeySpec

class RecoveryManager(private val context: Context, baseUrl: String) {
    private val storage = SecureTokenStorage(context)
    private val api = ApiFactory.create(baseUrl) { storage.accessToken() }
    private val dao = LanmenixDatabase.get(context).historyDao()
    private val localCipher = LocalHistoryCipher(context)
    private val identityStore = LocalIdentityStore(context)
    /**
     * With ignoreUnknownKeys false, an archive holding fields that RecoveryArchive does not
     * declare fails to decode in restore.
     */
    private val json = Json { encodeDefaults = true; ignoreUnknownKeys = false }
    private val random = SecureRandom()

    // Hex SHA-256 of normalized server URL, user id and device installation id.
    fun accountScope(): String {
        // Both lookups throw IllegalStateException via error, so backup and restore need a
        // signed-in user and a selected network.
        val user = storage.currentUser() ?: error("Sign in first")
        val server = storage.selectedNetwork()?.serverUrl?.trimEnd('/') ?: error("Select network first")
        val material = server.lowercase(Locale.US) + "|" + user.userId + "|" + storage.deviceInstallationId()
        return MessageDigest.getInstance("SHA-256").digest(CryptoEncoding.utf8(material)).joinToString("") { "%02x".format(it) }
    }

    suspend fun status(): RecoveryBackupStatusDto = api.getRecoveryBackupStatus()

    fun generateRecoveryCode(): String {
        // There are 32 symbols with no I, O, 0 or 1, so each of the 32 characters carries 5 bits,
        // 160 bits in all.
        val alphabet = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789"
        val chars = CharArray(32) { alphabet[random.nextInt(alphabet.length)] }
        // The result has eight groups of four joined by dashes, 39 characters in all. derive uses
        // the string as given, so the dashes are part of the key.
        return String(chars).chunked(4).joinToString("-")
    }

    suspend fun createBackup(secret: String): RecoveryBackupStatusDto {
        // Only length is checked, so any string of 12 or more characters is accepted, not just a
        // generated code.
        require(secret.length >= 12) { "Recovery secret must contain at least 12 characters" }
        val scope = accountScope()
        val chats = dao.allChats(scope)
        val messages = dao.allMessages(scope).map { row ->
            BackupMessage(item = row, plaintext = localCipher.decrypt(row.encryptedContent))
        }
        val queue = dao.allQueue(scope)
        val archive = RecoveryArchive(
            accountScope = scope,
            identity = identityStore.exportRecoveryIdentity(scope),
            deviceInstallationId = storage.deviceInstallationId(),
            chats = chats,
            messages = messages,
            queue = queue,
        )
        val plain = json.encodeToString(RecoveryArchive.serializer(), archive).toByteArray(Charsets.UTF_8)
        // A fresh salt and nonce for each backup means the same secret yields a new key and
        // ciphertext every time. Both are uploaded so restore can derive the key again.
        val salt = ByteArray(16).also(random::nextBytes)
        val nonce = ByteArray(12).also(random::nextBytes)
        val iterations = 310_000
        val key = derive(secret, salt, iterations)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.ENCRYPT_MODE, key, GCMParameterSpec(128, nonce))
        // restore must pass exactly these bytes as AAD, or decryption fails.
        cipher.updateAAD("LANMENIX-RECOVERY/1".toByteArray(Charsets.UTF_8))
        val ciphertext = cipher.doFinal(plain)
        // The checksum covers the ciphertext, so restore can reject a corrupted download before
        // the slow key derivation runs.
        val checksum = sha256(ciphertext)
        val upload = RecoveryBackupUploadDto(
            UUID.randomUUID().toString(),
            b64(ciphertext),
            b64(salt),
            b64(nonce),
            iterations,
            1,
            checksum,
        )
        return api.uploadRecoveryBackup(upload)
    }

    suspend fun restore(secret: String): RecoveryResult {
        val backup = api.downloadRecoveryBackup()
        val ciphertext = unb64(backup.ciphertext)
        // A mismatch throws IllegalArgumentException before any key is derived.
        require(sha256(ciphertext) == backup.checksum) { "Backup checksum mismatch" }
        val key = derive(secret, unb64(backup.salt), backup.iterations)
        val cipher = Cipher.getInstance("AES/GCM/NoPadding")
        cipher.init(Cipher.DECRYPT_MODE, key, GCMParameterSpec(128, unb64(backup.nonce)))
        // The AAD must match the one used in createBackup byte for byte, or doFinal throws on tag
        // mismatch, as it does for a key derived from another code.
        cipher.updateAAD("LANMENIX-RECOVERY/1".toByteArray(Charsets.UTF_8))
        // Any doFinal failure, whether from a wrong code or altered data, is reported as a wrong
        // code.
        val plain = runCatching { cipher.doFinal(ciphertext) }.getOrElse { error("Wrong recovery code") }
        val archive = json.decodeFromString(RecoveryArchive.serializer(), plain.toString(Charsets.UTF_8))
        // This must run before accountScope, because the scope hashes the installation id. The new
        // scope then equals the backed-up one when the user and server match.
        storage.restoreDeviceInstallationId(archive.deviceInstallationId)
        val scope = accountScope()
        identityStore.importRecoveryIdentity(scope, archive.identity)
        // Existing rows of the scope are cleared first, so restore replaces local data rather than
        // merging with it.
        dao.clearMessages(scope); dao.clearChats(scope); dao.clearQueue(scope)
        // localId is rebuilt as "<scope>|<chatId>" so the rows belong to the recomputed scope.
        dao.upsertChats(archive.chats.map { it.copy(localId = scope + "|" + it.chatId, accountScope = scope) })
        dao.upsertMessages(archive.messages.map { backupMessage ->
            val row = backupMessage.item
            // Message text is encrypted again with this device's local cipher. A null plaintext
            // stays null.
            val encrypted = backupMessage.plaintext?.let { localCipher.encrypt(scope, it) }
            row.copy(localId = scope + "|" + row.chatId + "|" + row.messageId, accountScope = scope, encryptedContent = encrypted)
        })
        dao.upsertQueue(archive.queue.map { it.copy(accountScope = scope) })
        // The counts come from the archive, not from reading the database back.
        return RecoveryResult(archive.messages.size, archive.chats.size)
    }

    suspend fun deleteBackup() {
        api.deleteRecoveryBackup()
    }

    private fun derive(secret: String, salt: ByteArray, iterations: Int): SecretKeySpec {
        val factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256")
        // The key is 256 bits and is wrapped as an AES key for the GCM cipher.
        val raw = factory.generateSecret(PBEKeySpec(secret.toCharArray(), salt, iterations, 256)).encoded
        return SecretKeySpec(raw, "AES")
    }

    private fun sha256(value: ByteArray): String = MessageDigest.getInstance("SHA-256").digest(value).joinToString("") { "%02x".format(it) }
    /**
     * b64 and unb64 must use the same flags so that the uploaded fields decode back to identical
     * bytes.
     */
    private fun b64(value: ByteArray): String = Base64.encodeToString(value, Base64.NO_WRAP or Base64.URL_SAFE)
    private fun unb64(value: String): ByteArray = Base64.decode(value, Base64.NO_WRAP or Base64.URL_SAFE)
}
