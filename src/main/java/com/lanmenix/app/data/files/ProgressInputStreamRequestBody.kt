package com.lanmenix.app.data.files

import java.io.InputStream
import okhttp3.MediaType
import okhttp3.RequestBody
import okio.BufferedSink

/**
 * A request body streamed from a fresh stream on each write, reporting the bytes sent so far
 * against contentLength.
 */
class ProgressInputStreamRequestBody(
    private val mediaType: MediaType,
    private val contentLength: Long,
    private val streamProvider: () -> InputStream,
    private val onProgress: (Long, Long) -> Unit,
) : RequestBody() {
    override fun contentType(): MediaType = mediaType

    override fun contentLength(): Long = contentLength

    override fun writeTo(sink: BufferedSink) {
        streamProvider().use { input ->
            val buffer = ByteArray(64 * 1024)
            var sent = 0L
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                sink.write(buffer, 0, read)
                sent += read
                onProgress(sent, contentLength)
            }
        }
    }
}
