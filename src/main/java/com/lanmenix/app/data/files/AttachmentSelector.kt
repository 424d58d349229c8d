package com.lanmenix.app.data.files

import android.content.Context
import android.net.Uri
import android.provider.OpenableColumns
import java.net.URLConnection

/**
 * A picked Uri with the name, type and size its provider reports.
 */
data class SelectedAttachment(
    val uri: Uri,
    val displayName: String,
    val mimeType: String,
    val byteSize: Long,
    val origin: AttachmentOrigin,
)

object AttachmentSelector {
    fun describe(context: Context, uri: Uri, origin: AttachmentOrigin): SelectedAttachment {
        val resolver = context.contentResolver
        var name: String? = null
        var size: Long? = null
        resolver.query(uri, arrayOf(OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE), null, null, null)?.use { row ->
            if (row.moveToFirst()) {
                name = row.getString(0)
                size = if (row.isNull(1)) null else row.getLong(1)
            }
        }
        // Without a provider row (a file Uri) the name comes from the path and the size from
        // reading the stream; the type falls back to the one the name's extension implies.
        val displayName = name?.takeIf { it.isNotBlank() } ?: uri.lastPathSegment?.substringAfterLast('/') ?: "attachment"
        val mimeType = resolver.getType(uri) ?: URLConnection.guessContentTypeFromName(displayName) ?: "application/octet-stream"
        val byteSize = size ?: resolver.openInputStream(uri)?.use { input ->
            val buffer = ByteArray(64 * 1024)
            var total = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                total += read
            }
            total
        } ?: throw IllegalArgumentException("Unable to read the selected file.")
        return SelectedAttachment(uri, displayName, mimeType, byteSize, origin)
    }
}
