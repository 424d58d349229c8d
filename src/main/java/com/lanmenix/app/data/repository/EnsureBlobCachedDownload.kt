/*
 * Downloads an attachment's raw encrypted bytes into the given file without decrypting or
 * verifying them, and returns the number of bytes copied.
 */
package com.lanmenix.app.data.repository

import com.lanmenix.app.data.api.LanmenixApi

import java.io.File

internal suspend fun LanmenixApi.ensureBlobCachedDownload(chatId: String, fileId: String, encrypted: File): Long {
    val response = downloadE2eeAttachment(chatId, fileId)
    if (!response.isSuccessful) throw IllegalStateException("Unable to download encrypted attachment: HTTP ${response.code()}")
    // When the body is missing, this throws before the file is opened, so the file is not created
    // or truncated.
    return response.body()?.byteStream()?.use { input -> encrypted.outputStream().use { output -> input.copyTo(output) } } ?: throw IllegalStateException("Empty encrypted attachment response")
}
