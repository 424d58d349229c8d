/*
 * Sends and receives end-to-end encrypted chat content and encrypted attachments for the signed-in
 * account on a given server base URL. Outgoing content goes through sendContent, which calls
 * sendContentNow to build one envelope per target device, relay them, and then commit session
 * state and save the plaintext locally; on an IOException it queues the operation and stores a
 * "queued" placeholder instead. Incoming messages are read from encrypted history, synced from the
 * last processed sequence, decrypted, persisted when usable, and merged with the cache. Every
 * local store is keyed by accountScope, which needs a current user, and every network call goes
 * through withApi.
 */
package com.lanmenix.app.data.repository

import android.content.Context
import com.lanmenix.app.crypto.v1.CryptoEncoding
import com.lanmenix.app.crypto.v1.E2eeAttachmentCrypto
import com.lanmenix.app.crypto.v1.E2eeAttachmentDescriptor
import com.lanmenix.app.crypto.v1.E2eeContent
import com.lanmenix.app.crypto.v1.E2eeEnvelope
import com.lanmenix.app.crypto.v1.E2eeLocalMessageCache
import com.lanmenix.app.crypto.v1.E2eePreKeyBundle
import com.lanmenix.app.crypto.v1.E2eeSessionManager
import com.lanmenix.app.crypto.v1.E2eeThumbnailDescriptor
import com.lanmenix.app.crypto.v1.PreKeyClaimRequest
import com.lanmenix.app.crypto.v1.PreparedE2eeMedia
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.LanmenixApi
import com.lanmenix.app.data.api.dto.E2eeDeliveryRequestDto
import com.lanmenix.app.data.api.dto.E2eeMessageDto
import com.lanmenix.app.data.api.dto.E2eeSendMessageRequestDto
import com.lanmenix.app.data.local.EncryptedHistoryRepository
import com.lanmenix.app.data.local.OfflineQueueManager
import com.lanmenix.app.data.local.QueuedE2eeOperation
import com.lanmenix.app.data.secure.SecureFileCache
import com.lanmenix.app.data.secure.SecureTokenStorage
import java.io.File
import java.io.IOException
import java.io.InputStream
import java.security.DigestInputStream
import java.security.MessageDigest
import java.time.Instant
import java.util.Locale
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.json.Json
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import okhttp3.RequestBody.Companion.toRequestBody

/**
 * Coordinates the session manager, local plaintext cache, encrypted file cache, encrypted history
 * and offline queue, all built from the application context, with a server client that withApi
 * creates for each call.
 */
class E2eeRepository(
    context: Context,
    private val tokens: SecureTokenStorage
) {
    /**
     * Uses the application context so the repository keeps no reference to a shorter-lived context
     * passed in.
     */
    private val appContext = context.applicationContext
    private val sessions = E2eeSessionManager(appContext)
    private val localMessages = E2eeLocalMessageCache(appContext)
    private val localFiles = SecureFileCache(appContext)
    /**
     * encodeDefaults writes default-valued envelope fields too; with ignoreUnknownKeys off, an
     * envelope carrying an unexpected key fails to decode, which decryptItem turns into the
     * decrypt-error marker.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
    }
    private val encryptedHistory = EncryptedHistoryRepository(appContext)
    private val offlineQueue = OfflineQueueManager(appContext)

    /**
     * Registers this installation's local key bundle for the account scope; a non-success status
     * throws with the server message, and transport errors from the call propagate unchanged.
     */
    suspend fun provision(baseUrl: String) {
        val response = withApi(baseUrl) { api ->
            val deviceId = tokens.deviceInstallationId()
            val accountScope = accountScope(baseUrl)
            val bundle = sessions.localBundle(accountScope, deviceId)
            api.registerE2eeDevice(bundle)
        }

        if (response.status != "success") {
            throw IllegalStateException(response.message ?: "Unable to register E2EE device keys")
        }
    }

    /**
     * Each single-peer overload wraps the peer in a one-element list and defers to the collection
     * form, which removes the current user and blank ids.
     */
    suspend fun sendText(baseUrl: String, chatId: String, peerUserId: String, text: String): String =
        sendText(baseUrl, chatId, listOf(peerUserId), text)

    suspend fun sendText(baseUrl: String, chatId: String, recipientUserIds: Collection<String>, text: String): String =
        sendContent(baseUrl, chatId, recipientUserIds, E2eeContent(type = "text", text = text))

    suspend fun sendReply(baseUrl: String, chatId: String, peerUserId: String, targetMessageId: String, text: String): String =
        sendReply(baseUrl, chatId, listOf(peerUserId), targetMessageId, text)

    suspend fun sendReply(
        baseUrl: String,
        chatId: String,
        recipientUserIds: Collection<String>,
        targetMessageId: String,
        text: String
    ): String = sendContent(
        baseUrl,
        chatId,
        recipientUserIds,
        E2eeContent(type = "reply", text = text, replyTo = targetMessageId)
    )

    suspend fun sendEdit(
        baseUrl: String,
        chatId: String,
        peerUserId: String,
        targetMessageId: String,
        newText: String
    ): String = sendEdit(baseUrl, chatId, listOf(peerUserId), targetMessageId, newText)

    suspend fun sendEdit(
        baseUrl: String,
        chatId: String,
        recipientUserIds: Collection<String>,
        targetMessageId: String,
        newText: String
    ): String = sendContent(
        baseUrl,
        chatId,
        recipientUserIds,
        E2eeContent(type = "edit", targetMessageId = targetMessageId, text = newText)
    )

    suspend fun sendDelete(baseUrl: String, chatId: String, peerUserId: String, targetMessageId: String): String =
        sendDelete(baseUrl, chatId, listOf(peerUserId), targetMessageId)

    suspend fun sendDelete(
        baseUrl: String,
        chatId: String,
        recipientUserIds: Collection<String>,
        targetMessageId: String
    ): String = sendContent(
        baseUrl,
        chatId,
        recipientUserIds,
        E2eeContent(type = "delete", targetMessageId = targetMessageId)
    )

    suspend fun sendReaction(
        baseUrl: String,
        chatId: String,
        peerUserId: String,
        targetMessageId: String,
        emoji: String
    ): String = sendReaction(baseUrl, chatId, listOf(peerUserId), targetMessageId, emoji)

    suspend fun sendReaction(
        baseUrl: String,
        chatId: String,
        recipientUserIds: Collection<String>,
        targetMessageId: String,
        emoji: String
    ): String = sendContent(
        baseUrl,
        chatId,
        recipientUserIds,
        E2eeContent(type = "reaction", targetMessageId = targetMessageId, reaction = emoji)
    )

    suspend fun sendPin(
        baseUrl: String,
        chatId: String,
        peerUserId: String,
        targetMessageId: String,
        pinned: Boolean
    ): String = sendPin(baseUrl, chatId, listOf(peerUserId), targetMessageId, pinned)

    /**
     * The content type is "pin" or "unpin" depending on the flag, and the flag is also carried in
     * the pinned field.
     */
    suspend fun sendPin(
        baseUrl: String,
        chatId: String,
        recipientUserIds: Collection<String>,
        targetMessageId: String,
        pinned: Boolean
    ): String = sendContent(
        baseUrl,
        chatId,
        recipientUserIds,
        E2eeContent(
            type = if (pinned) "pin" else "unpin",
            targetMessageId = targetMessageId,
            pinned = pinned
        )
    )

    suspend fun sendForward(
        baseUrl: String,
        chatId: String,
        peerUserId: String,
        sourceMessageId: String,
        text: String,
        fromName: String
    ): String = sendForward(baseUrl, chatId, listOf(peerUserId), sourceMessageId, text, fromName)

    /**
     * The source message id is set as both targetMessageId and forwardFromMessageId.
     */
    suspend fun sendForward(
        baseUrl: String,
        chatId: String,
        recipientUserIds: Collection<String>,
        sourceMessageId: String,
        text: String,
        fromName: String
    ): String = sendContent(
        baseUrl,
        chatId,
        recipientUserIds,
        E2eeContent(
            type = "forward",
            text = text,
            targetMessageId = sourceMessageId,
            forwardFromMessageId = sourceMessageId,
            forwardedFromName = fromName
        )
    )

    suspend fun sendContent(
        baseUrl: String,
        chatId: String,
        peerUserId: String,
        content: E2eeContent
    ): String = sendContent(baseUrl, chatId, listOf(peerUserId), content)

    /**
     * Only an IOException falls back to the offline queue; other failures, such as a participant
     * without keys or a rejected relay, propagate to the caller. The placeholder id is "local:"
     * plus a random UUID, and its sequence of Long.MAX_VALUE makes mergeMessages sort it after
     * every server message. The returned string is the server message id on success or that
     * placeholder id when queued.
     */
    suspend fun sendContent(
        baseUrl: String,
        chatId: String,
        recipientUserIds: Collection<String>,
        content: E2eeContent
    ): String {
        return try {
            sendContentNow(baseUrl, chatId, recipientUserIds, content)
        } catch (_: IOException) {
            val localId = UUID.randomUUID().toString()
            val scope = accountScope(baseUrl)
            // The recipients are copied to a list so the queued operation does not depend on the
            // caller's collection.
            val operation = QueuedE2eeOperation(baseUrl, chatId, recipientUserIds.toList(), content)
            offlineQueue.enqueue(scope, operation, localId)
            val user = tokens.currentUser()
            val pending = E2eeMessageDto(
                messageId = "local:$localId",
                chatId = chatId,
                senderUserId = user?.userId.orEmpty(),
                senderUsername = user?.username.orEmpty(),
                senderDeviceId = tokens.deviceInstallationId(),
                clientMessageId = localId,
                createdAt = Instant.now().toString(),
                sequence = Long.MAX_VALUE
            )
            // The placeholder is stored with no error and status "queued" so it shows in history
            // before any server copy exists.
            encryptedHistory.store(scope, chatId, listOf(DecryptedE2eeMessage(pending, content, null, "queued")))
            pending.messageId
        }
    }

    /**
     * Calls sendContentNow directly, so a transport failure during replay propagates instead of
     * queuing the operation again.
     */
    suspend fun replayQueued(operation: QueuedE2eeOperation): String = sendContentNow(
        operation.baseUrl,
        operation.chatId,
        operation.recipients,
        operation.content
    )

    /**
     * Builds a fresh encrypted envelope for every target device, relays them in one request, and
     * only after the server accepts commits session state and saves the plaintext. Target devices
     * are every device of each recipient plus the sender's own other devices.
     */
    private suspend fun sendContentNow(
        baseUrl: String,
        chatId: String,
        recipientUserIds: Collection<String>,
        content: E2eeContent
    ): String {
        return withApi(baseUrl) { api ->
            val localDeviceId = tokens.deviceInstallationId()
            val accountScope = accountScope(baseUrl)
            val currentUserId = tokens.currentUser()?.userId
                ?: throw IllegalStateException("Local user is not available")
            // Recipient ids are trimmed, blanks and the current user are removed, and duplicates
            // are dropped; for example [" a ", "a", "", me] becomes ["a"].
            val recipients = recipientUserIds
                .map { it.trim() }
                .filter { it.isNotBlank() && it != currentUserId }
                .distinct()
            val targetBundles = mutableListOf<Pair<String, E2eePreKeyBundle>>()
            val recipientsWithoutKeys = mutableListOf<String>()

            // One bundle request per recipient: a non-success status aborts the whole send at
            // once, while a recipient with zero bundles is collected so all of them can be
            // reported together.
            for (recipientUserId in recipients) {
                val bundleResponse = api.getE2eeBundles(recipientUserId)
                if (bundleResponse.status != "success") {
                    throw IllegalStateException(bundleResponse.message ?: "Unable to load participant E2EE bundles")
                }
                if (bundleResponse.bundles.isEmpty()) recipientsWithoutKeys += recipientUserId
                bundleResponse.bundles.forEach { targetBundles += recipientUserId to it }
            }

            if (recipientsWithoutKeys.isNotEmpty()) {
                throw IllegalStateException(
                    "E2EE is not ready for participant(s): ${recipientsWithoutKeys.joinToString()}. " +
                        "Each participant must open the updated app once."
                )
            }

            // The sender's own other devices are added so linked devices also get a copy; the
            // local device is excluded.
            val myDevices = api.getE2eeBundles(currentUserId)
            if (myDevices.status != "success") {
                throw IllegalStateException(myDevices.message ?: "Unable to load linked E2EE devices")
            }
            myDevices.bundles
                .filter { it.deviceId != localDeviceId }
                .forEach { targetBundles += currentUserId to it }

            // Targets are deduplicated on the user id and device id pair, and more than 1000
            // distinct devices aborts the send before any envelope is prepared.
            val uniqueTargets = targetBundles.distinctBy { "${it.first}|${it.second.deviceId}" }
            if (uniqueTargets.size > 1_000) throw IllegalStateException("This chat has too many active E2EE devices for v1.4 fan-out")

            // For each device, an envelope from an existing session is tried first; runCatching
            // turns any failure there into null, which leads to claiming a one-time prekey and
            // preparing an initial envelope from the claimed bundle. A failed claim aborts the
            // whole send.
            val preparedOutbound = uniqueTargets
                .map { (recipientUserId, bundle) ->
                    val existing = runCatching {
                        sessions.prepareExistingEnvelope(
                            accountScope, chatId, localDeviceId, bundle.deviceId, content
                        )
                    }.getOrNull()
                    if (existing != null) return@map recipientUserId to existing

                    // No usable session with this device yet: claim a one-time prekey and start one.
                    val claim = api.claimE2eePrekey(
                        PreKeyClaimRequest(recipientUserId = recipientUserId, recipientDeviceId = bundle.deviceId)
                    )
                    val oneTime = claim.bundle
                    if (claim.status != "success" || oneTime == null) {
                        throw IllegalStateException(claim.message ?: "Unable to claim recipient prekey")
                    }
                    recipientUserId to sessions.prepareInitialEnvelope(
                        accountScope, chatId, localDeviceId, oneTime, content
                    )
                }

            // A new client message id is generated on every call, so a replayed operation is
            // relayed under a different id. Each delivery pairs the recipient user with the device
            // id reported by the prepared envelope.
            val response = api.sendE2eeMessage(
                chatId,
                E2eeSendMessageRequestDto(
                    senderDeviceId = localDeviceId,
                    clientMessageId = UUID.randomUUID().toString(),
                    deliveries = preparedOutbound.map { (recipientUserId, outbound) ->
                        E2eeDeliveryRequestDto(
                            recipientUserId = recipientUserId,
                            recipientDeviceId = outbound.remoteDeviceId,
                            envelopeJson = json.encodeToString(E2eeEnvelope.serializer(), outbound.envelope)
                        )
                    }
                )
            )
            val messageId = response.messageId
            if (response.status != "success" || messageId == null) {
                throw IllegalStateException(response.message ?: "Unable to relay encrypted message")
            }
            // Session state is committed only after the relay succeeded and returned a message id,
            // so a failed send leaves it as it was. The plaintext is saved under the server
            // message id, which lets decryptItem show the sender's own message without decrypting
            // it.
            sessions.commitOutbound(accountScope, preparedOutbound.map { it.second })
            localMessages.save(accountScope, chatId, messageId, content)
            messageId
        }
    }

    /**
     * Returns synced messages; if the sync fails, cached history is returned instead, but the
     * error is rethrown when the cache is empty or the failure is a cancellation.
     */
    suspend fun messages(baseUrl: String, chatId: String): List<DecryptedE2eeMessage> {
        val scope = accountScope(baseUrl)
        val cached = encryptedHistory.load(scope, chatId)
        return try {
            syncMessages(baseUrl, chatId, cached)
        } catch (e: Throwable) {
            if (cached.isEmpty() || e is CancellationException) throw e
            cached
        }
    }

    /**
     * Reads stored history only, with no network call.
     */
    suspend fun cachedMessages(baseUrl: String, chatId: String): List<DecryptedE2eeMessage> {
        return encryptedHistory.load(accountScope(baseUrl), chatId)
    }

    private suspend fun syncMessages(
        baseUrl: String,
        chatId: String,
        cached: List<DecryptedE2eeMessage>
    ): List<DecryptedE2eeMessage> {
        return withApi(baseUrl) { api ->
        val localDeviceId = tokens.deviceInstallationId()
        val accountScope = accountScope(baseUrl)
        val currentUserId = tokens.currentUser()?.userId.orEmpty()
        // Fetches at most 300 messages after the last processed sequence for this device.
        val after = encryptedHistory.lastProcessedSequence(accountScope, chatId)
        val response = api.getE2eeMessages(chatId, localDeviceId, after, 300)
        if (response.status != "success") {
            throw IllegalStateException(response.message ?: "Unable to synchronize E2EE messages")
        }

        // A cached entry is reused unless it has no content and carries the decrypt-error marker,
        // so only failed decryptions are retried and entries with other errors are kept as they
        // are.
        val cachedById = cached.associateBy { it.metadata.messageId }
        val durable = mutableListOf<DecryptedE2eeMessage>()
        val transient = mutableListOf<DecryptedE2eeMessage>()
        // Items are handled in ascending sequence order.
        for (item in response.messages.sortedBy { it.sequence }) {
            val existing = cachedById[item.messageId]
            if (existing != null && (existing.content != null || existing.error != "__E2EE_DECRYPT_ERROR__")) {
                durable += existing
                continue
            }
            val decrypted = decryptItem(accountScope, chatId, item, currentUserId, localDeviceId)
            // A message that cannot be decrypted is shown but not persisted, and the messages after
            // it are still processed.
            if (decrypted.error == "__E2EE_DECRYPT_ERROR__") {
                transient += decrypted
            } else {
                durable += decrypted
            }
        }
        // Only durable entries are stored, so a failed decryption is retried on the next sync.
        if (durable.isNotEmpty()) encryptedHistory.store(accountScope, chatId, durable)
        mergeMessages(cached, durable + transient)
    }
    }

    /**
     * Combines previous and incoming messages by message id. Usable content always wins: an
     * incoming message with content replaces the old one, and old content is kept when the
     * incoming has none. Otherwise the incoming entry replaces the old unless it carries the
     * decrypt-error marker and an old entry exists. For example, an old "not addressed" error is
     * kept over a new decrypt-error entry. The result is sorted by sequence, then createdAt, then
     * message id.
     */
    private fun mergeMessages(
        previous: List<DecryptedE2eeMessage>,
        incoming: List<DecryptedE2eeMessage>
    ): List<DecryptedE2eeMessage> {
        val byId = LinkedHashMap<String, DecryptedE2eeMessage>()
        previous.forEach { byId[it.metadata.messageId] = it }
        incoming.forEach { message ->
            val old = byId[message.metadata.messageId]
            byId[message.metadata.messageId] = when {
                message.content != null -> message
                old?.content != null -> old
                message.error != "__E2EE_DECRYPT_ERROR__" || old == null -> message
                else -> old
            }
        }
        return byId.values.sortedWith(
            compareBy(
                { it.metadata.sequence },
                { it.metadata.createdAt },
                { it.metadata.messageId }
            )
        )
    }

    /**
     * Encrypts and uploads the file, then its thumbnail when media has a thumbnail file, each
     * under its own key, and returns a descriptor carrying the base64url keys. A blank MIME type
     * becomes application/octet-stream. If the thumbnail upload fails, the exception propagates
     * even though the main blob was already uploaded.
     */
    suspend fun uploadAttachment(
        baseUrl: String,
        chatId: String,
        source: File,
        originalName: String,
        originalMime: String,
        media: PreparedE2eeMedia? = null
    ): E2eeAttachmentDescriptor {
        return withApi(baseUrl) { api ->
            val uploaded = uploadEncryptedBlob(api, chatId, source)
            val thumbnailDescriptor = media?.thumbnailFile?.let { thumbnailSource ->
                val thumbnail = uploadEncryptedBlob(api, chatId, thumbnailSource)
                E2eeThumbnailDescriptor(
                    fileId = thumbnail.fileId,
                    fileKey = CryptoEncoding.b64Url(thumbnail.key),
                    sizeBytes = thumbnail.plaintextBytes,
                    sha256 = thumbnail.sha256,
                    width = media.thumbnailWidth,
                    height = media.thumbnailHeight
                )
            }
            E2eeAttachmentDescriptor(
                fileId = uploaded.fileId,
                fileKey = CryptoEncoding.b64Url(uploaded.key),
                fileName = originalName,
                mimeType = originalMime.ifBlank { "application/octet-stream" },
                byteSize = uploaded.plaintextBytes,
                sha256 = uploaded.sha256,
                mediaKind = media?.mediaKind,
                width = media?.width,
                height = media?.height,
                durationMs = media?.durationMs,
                waveform = media?.waveform,
                thumbnail = thumbnailDescriptor
            )
        }
    }

    /**
     * Decrypts into the caller's destination file; see downloadEncryptedBlob for the integrity
     * check and cleanup.
     */
    suspend fun downloadAttachment(
        baseUrl: String,
        chatId: String,
        descriptor: E2eeAttachmentDescriptor,
        destination: File
    ): File {
        return downloadEncryptedBlob(
            baseUrl = baseUrl,
            chatId = chatId,
            fileId = descriptor.fileId,
            fileKey = descriptor.fileKey,
            expectedSha256 = descriptor.sha256,
            destination = destination
        )
    }

    /**
     * Both cache helpers return a key for openCachedStream and createTemporaryCachedFile, filled
     * from the server only when missing.
     */
    suspend fun ensureAttachmentCached(
        baseUrl: String,
        chatId: String,
        descriptor: E2eeAttachmentDescriptor
    ): String = ensureBlobCached(baseUrl, chatId, descriptor.fileId, descriptor.fileKey, descriptor.sha256)

    suspend fun ensureThumbnailCached(
        baseUrl: String,
        chatId: String,
        descriptor: E2eeThumbnailDescriptor
    ): String = ensureBlobCached(baseUrl, chatId, descriptor.fileId, descriptor.fileKey, descriptor.sha256)

    fun openCachedStream(cacheKey: String): InputStream = localFiles.openDecryptedStream(cacheKey)

    fun createTemporaryCachedFile(cacheKey: String, displayName: String): File {
        return localFiles.createTemporaryDecryptedFile(cacheKey, displayName)
    }

    fun clearTemporaryMediaFiles() = localFiles.clearTemporaryOpenedFiles()

    /**
     * Runs on the IO dispatcher. The cache key covers the account scope, chat, file id and
     * expected hash, so a descriptor with a different hash gets a separate entry, and an entry
     * already present returns without any network call.
     */
    private suspend fun ensureBlobCached(
        baseUrl: String,
        chatId: String,
        fileId: String,
        fileKey: String,
        expectedSha256: String
    ): String = withContext(Dispatchers.IO) {
        val cacheKey = attachmentCacheKey(baseUrl, chatId, fileId, expectedSha256)
        if (localFiles.has(cacheKey)) return@withContext cacheKey

        // The ciphertext goes to a randomly named staging file that the finally block deletes in
        // every outcome.
        val stagingDir = File(appContext.cacheDir, "e2ee_ciphertext_staging").apply { mkdirs() }
        val cipherFile = File(stagingDir, "${UUID.randomUUID()}.pgf")
        try {
            withApi(baseUrl) { api ->
                val response = api.downloadE2eeAttachment(chatId, fileId)
                val body = response.body()
                    ?: throw IllegalStateException("Encrypted attachment is empty or could not be downloaded")
                body.byteStream().use { input ->
                    cipherFile.outputStream().buffered().use { output -> input.copyTo(output) }
                }
            }

            // The SHA-256 is computed over the plaintext as it streams into the cache, so the
            // check can only run after the entry is written, and a mismatch removes it again.
            val actualDigest = MessageDigest.getInstance("SHA-256")
            E2eeAttachmentCrypto.openDecryptedStream(cipherFile, CryptoEncoding.b64UrlDecode(fileKey)).use { plain ->
                DigestInputStream(plain, actualDigest).use { digesting ->
                    localFiles.cacheFromStream(cacheKey, digesting)
                }
            }
            // The digest becomes lowercase hex and is compared ignoring case, so an uppercase
            // expected hash still matches.
            val actualSha = actualDigest.digest().joinToString("") { "%02x".format(it) }
            if (!actualSha.equals(expectedSha256, ignoreCase = true)) {
                localFiles.remove(cacheKey)
                throw IllegalStateException("Attachment integrity check failed")
            }
            cacheKey
        } catch (e: Throwable) {
            localFiles.remove(cacheKey)
            throw e
        } finally {
            cipherFile.delete()
        }
    }

    /**
     * Downloads ciphertext to a staging file, decrypts it into destination, and accepts the result
     * only if the SHA-256 reported by decryptToFile matches the expected hash ignoring case; the
     * staging file is always deleted.
     */
    private suspend fun downloadEncryptedBlob(
        baseUrl: String,
        chatId: String,
        fileId: String,
        fileKey: String,
        expectedSha256: String,
        destination: File
    ): File {
        return withApi(baseUrl) { api ->
            val response = api.downloadE2eeAttachment(chatId, fileId)
            val body = response.body()
                ?: throw IllegalStateException("Encrypted attachment is empty or could not be downloaded")
            val stagingDir = File(appContext.cacheDir, "e2ee_ciphertext_staging").apply { mkdirs() }
            val cipherFile = File(stagingDir, "${UUID.randomUUID()}.pgf")
            try {
                body.byteStream().use { input ->
                    cipherFile.outputStream().buffered().use { output -> input.copyTo(output) }
                }
                val result = E2eeAttachmentCrypto.decryptToFile(
                    encryptedFile = cipherFile,
                    plaintextDestination = destination,
                    fileKey = CryptoEncoding.b64UrlDecode(fileKey)
                )
                if (!result.sha256.equals(expectedSha256, ignoreCase = true)) {
                    throw IllegalStateException("Attachment integrity check failed")
                }
                destination
            } catch (e: Throwable) {
                // Unverified or partial plaintext is not left behind.
                destination.delete()
                throw e
            } finally {
                cipherFile.delete()
            }
        }
    }

    /**
     * Encrypts the source into a staging directory beside it, or the system temp directory when it
     * has no parent, and uploads the ciphertext as a multipart "blob" part with a randomly
     * requested file id. The id the server returns is used, not the requested one; the staging
     * file is deleted whether the upload succeeds or fails.
     */
    private suspend fun uploadEncryptedBlob(
        api: LanmenixApi,
        chatId: String,
        source: File
    ): UploadedBlob {
        val stagingDir = File(source.parentFile ?: File(System.getProperty("java.io.tmpdir")), "e2ee-outgoing").apply { mkdirs() }
        val cipherFile = File(stagingDir, "${UUID.randomUUID()}.pgf")
        try {
            val encrypted = E2eeAttachmentCrypto.encrypt(source, cipherFile)
            val requestedFileId = UUID.randomUUID().toString()
            val part = MultipartBody.Part.createFormData(
                name = "blob",
                filename = "ciphertext.bin",
                body = cipherFile.asRequestBody("application/octet-stream".toMediaType())
            )
            val rawFileId = requestedFileId.toRequestBody("text/plain".toMediaType())
            val response = api.uploadE2eeAttachment(chatId, rawFileId, part)
            val uploadedFileId = response.fileId
            if (response.status != "success" || uploadedFileId == null) {
                throw IllegalStateException(response.message ?: "Unable to upload encrypted attachment")
            }
            // The key and plaintext size and hash come from the encryption result, which the
            // caller places in the descriptor.
            return UploadedBlob(uploadedFileId, encrypted.key, encrypted.plaintextBytes, encrypted.sha256)
        } finally {
            cipherFile.delete()
        }
    }

    /**
     * Checks the local plaintext copy first, so the sender's own messages and earlier decryptions
     * never touch the session again. A blank envelope yields a user-facing error that depends on
     * whether this user sent it. After a successful decryption the plaintext is saved; on any
     * failure the local copy is checked once more before the decrypt-error marker is returned.
     */
    private fun decryptItem(
        localScope: String,
        chatId: String,
        item: E2eeMessageDto,
        currentUserId: String,
        localDeviceId: String
    ): DecryptedE2eeMessage {
        val envelope = item.envelopeJson
        val cached = localMessages.load(localScope, chatId, item.messageId)
        if (cached != null) return DecryptedE2eeMessage(item, cached, null)
        if (envelope.isNullOrBlank()) {
            return if (item.senderUserId == currentUserId) {
                DecryptedE2eeMessage(
                    item,
                    null,
                    "This device has no local recovery copy for this encrypted message."
                )
            } else {
                DecryptedE2eeMessage(
                    item,
                    null,
                    "This encrypted message was not addressed to this device."
                )
            }
        }
        return try {
            val parsed = json.decodeFromString(E2eeEnvelope.serializer(), envelope)
            val content = sessions.decryptEnvelope(localScope, localDeviceId, parsed)
            localMessages.save(localScope, chatId, item.messageId, content)
            DecryptedE2eeMessage(item, content, null)
        } catch (e: Throwable) {
            localMessages.load(localScope, chatId, item.messageId)?.let { return DecryptedE2eeMessage(item, it, null) }
            DecryptedE2eeMessage(
                item,
                null,
                "__E2EE_DECRYPT_ERROR__"
            )
        }
    }

    /**
     * The key is the lowercase hex SHA-256 of the joined fields, always 64 characters, so it
     * carries no raw ids.
     */
    private fun attachmentCacheKey(baseUrl: String, chatId: String, fileId: String, sha256: String): String {
        val material = "${accountScope(baseUrl)}|$chatId|$fileId|$sha256"
        return MessageDigest.getInstance("SHA-256")
            .digest(CryptoEncoding.utf8(material))
            .joinToString("") { "%02x".format(it) }
    }

    private fun accountScope(baseUrl: String): String {
        val userId = tokens.currentUser()?.userId
            ?: throw IllegalStateException("Local user is not available")
        val normalizedBase = baseUrl.trimEnd('/').lowercase(Locale.US)
        val installation = tokens.deviceInstallationId()
        val material = "$normalizedBase|$userId|$installation"
        return MessageDigest.getInstance("SHA-256")
            .digest(CryptoEncoding.utf8(material))
            .joinToString("") { "%02x".format(it) }
    }

    /**
     * A new client is created per call, and the access token is read through the lambda rather
     * than captured as a value here.
     */
    private suspend fun <T> withApi(baseUrl: String, block: suspend (LanmenixApi) -> T): T {
        return block(ApiFactory.create(baseUrl = baseUrl, tokenProvider = { tokens.accessToken() }))
    }


    /**
     * error is null on success, or a user-facing text, or the decrypt-error marker that the sync
     * and merge logic check for; status is "delivered" by default and "queued" for offline
     * placeholders.
     */
    data class DecryptedE2eeMessage(
        val metadata: E2eeMessageDto,
        val content: E2eeContent?,
        val error: String?,
        val status: String = "delivered"
    )

    /**
     * key holds the raw file key bytes, and plaintextBytes and sha256 describe the data before
     * encryption.
     */
    private data class UploadedBlob(
        val fileId: String,
        val key: ByteArray,
        val plaintextBytes: Long,
        val sha256: String
    )
}
