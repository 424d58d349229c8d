/*
 * Stages picked attachments into an encrypted local cache, uploads them from that cache as
 * multipart requests with progress callbacks, lists a chat's stored files and downloads them back
 * into the cache. Each network method builds a new API client from the given base URL, with the
 * stored access token, and runs on the IO dispatcher. A staged file is keyed by a random UUID that
 * serves as both its cache key and the uploaded fileId, so prepareAttachment must run before
 * uploadDemoFile. The small methods at the end expose the cache for reading, viewing and removal.
 */
package com.lanmenix.app.data.repository

import android.content.Context
import android.net.Uri
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.dto.DemoChatFileDto
import com.lanmenix.app.data.api.dto.DemoFileUploadResponseDto
import com.lanmenix.app.data.files.AttachmentOrigin
import com.lanmenix.app.data.files.AttachmentSelector
import com.lanmenix.app.data.files.ProgressInputStreamRequestBody
import com.lanmenix.app.data.files.StagedAttachment
import com.lanmenix.app.data.secure.SecureFileCache
import com.lanmenix.app.data.secure.SecureTokenStorage
import java.io.File
import java.io.FilterInputStream
import java.io.InputStream
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import retrofit2.HttpException

class FileRepository(private val context: Context, private val tokenStorage: SecureTokenStorage) {
    private val cache = SecureFileCache(context)

    suspend fun prepareAttachment(uri: Uri, origin: AttachmentOrigin): StagedAttachment = withContext(Dispatchers.IO) {
        val selected = AttachmentSelector.describe(context, uri, origin)
        val fileId = UUID.randomUUID().toString()
        val cachedBytes = cache.cacheFromUri(fileId, selected.uri)

        // A mismatch between the bytes copied and the size reported at selection means the source
        // changed. The partial entry is removed before failing, so no cache entry is left under an
        // id the caller never receives.
        if (cachedBytes != selected.byteSize) {
            cache.remove(fileId)
            throw IllegalArgumentException("The file changed while it was being prepared. Please select it again.")
        }

        StagedAttachment(
            fileId = fileId,
            displayName = selected.displayName,
            mimeType = selected.mimeType,
            byteSize = selected.byteSize,
            origin = selected.origin
        )
    }

    suspend fun uploadDemoFile(
        baseUrl: String,
        chatId: String,
        attachment: StagedAttachment,
        clientMessageId: String,
        onProgress: (Long, Long) -> Unit
    ): DemoFileUploadResponseDto = withContext(Dispatchers.IO) {
        // The timeout covers the whole call, including streaming the body. Exceeding 35 seconds
        // cancels the upload.
        withTimeout(FILE_UPLOAD_TIMEOUT_MS) {
            val api = ApiFactory.create(baseUrl) { tokenStorage.accessToken() }
            // The provider opens a fresh decrypted stream from the cache whenever the body is
            // written. The declared length is the staged byteSize that prepareAttachment already
            // checked against the cached bytes.
            val body = ProgressInputStreamRequestBody(
                mediaType = attachment.mimeType.toMediaType(),
                contentLength = attachment.byteSize,
                streamProvider = { cache.openDecryptedStream(attachment.fileId) },
                onProgress = onProgress
            )
            val filePart = MultipartBody.Part.createFormData("file", attachment.displayName, body)
            val response = api.uploadDemoFile(
                chatId = chatId,
                file = filePart,
                fileId = attachment.fileId.toRequestBody(TEXT_PLAIN),
                clientMessageId = clientMessageId.toRequestBody(TEXT_PLAIN)
            )
            // A response that does not carry "success" as its status is turned into an error,
            // using the server's message when one is present.
            if (response.status != "success") throw IllegalStateException(
                response.message ?: "Unable to upload the attachment"
            )
            response
        }
    }

    suspend fun listDemoFiles(baseUrl: String, chatId: String): List<DemoChatFileDto> = withContext(Dispatchers.IO) {
        withTimeout(FILE_LIST_TIMEOUT_MS) {
            val api = ApiFactory.create(baseUrl) { tokenStorage.accessToken() }
            val response = api.getDemoFiles(chatId)
            if (response.status != "success") throw IllegalStateException(response.message ?: "Unable to load files")
            response.files
        }
    }


    /**
     * Any failure other than cancellation yields false, so false can mean either absent or
     * unknown. CancellationException is rethrown so that coroutine cancellation still propagates.
     */
    suspend fun wasDemoFilePersisted(baseUrl: String, chatId: String, fileId: String): Boolean = try {
        listDemoFiles(baseUrl, chatId).any { it.fileId == fileId }
    } catch (e: CancellationException) {
        throw e
    } catch (_: Throwable) {
        false
    }

    suspend fun downloadToSecureCache(
        baseUrl: String,
        chatId: String,
        file: DemoChatFileDto,
        onProgress: (Long, Long) -> Unit = { _, _ -> }
    ) = withContext(Dispatchers.IO) {
        // A file that is already cached is neither downloaded again nor reported through
        // onProgress.
        if (cache.has(file.fileId)) return@withContext
        val api = ApiFactory.create(baseUrl) { tokenStorage.accessToken() }
        val response = api.downloadDemoFile(chatId, file.fileId)
        if (!response.isSuccessful) throw HttpException(response)
        val body = response.body() ?: throw IllegalStateException("The server returned an empty file.")
        // When the body length is unknown or zero, the listed size is used instead. For example, a
        // contentLength of -1 with a byteSize of 4096 gives a total of 4096.
        val total = body.contentLength().takeIf { it > 0L } ?: file.byteSize
        var copied = 0L
        body.byteStream().use { base ->
            // Reports progress while the body is copied into the cache.
            cache.cacheFromStream(file.fileId, object : FilterInputStream(base) {
                // Only positive counts are added, so end of stream (-1) and empty reads leave the
                // progress unchanged.
                override fun read(buffer: ByteArray, offset: Int, length: Int): Int {
                    val read = super.read(buffer, offset, length)
                    if (read > 0) {
                        copied += read
                        onProgress(copied, total)
                    }
                    return read
                }
            })
        }
        // This final call reports completion even if the bytes copied differ from the total.
        onProgress(total, total)
    }

    fun isCached(fileId: String): Boolean = cache.has(fileId)
    fun openCachedStream(fileId: String): InputStream = cache.openDecryptedStream(fileId)
    /**
     * Writing the decrypted copy to a file runs on IO because it is disk work.
     */
    suspend fun openForViewing(fileId: String, displayName: String): File = withContext(Dispatchers.IO) {
        cache.createTemporaryDecryptedFile(fileId, displayName)
    }
    fun removeCached(fileId: String) = cache.remove(fileId)
    fun clearTemporaryOpenedFiles() = cache.clearTemporaryOpenedFiles()

    companion object {
        private val TEXT_PLAIN = "text/plain".toMediaType()
        private const val FILE_UPLOAD_TIMEOUT_MS = 35_000L
        private const val FILE_LIST_TIMEOUT_MS = 12_000L
    }
}
