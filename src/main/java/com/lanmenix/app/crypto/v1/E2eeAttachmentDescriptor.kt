package com.lanmenix.app.crypto.v1

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/** What the encrypted content carries about an uploaded attachment: where it is and how to open it. */
@Serializable
data class E2eeAttachmentDescriptor(
    @SerialName("file_id") val fileId: String,
    @SerialName("file_key") val fileKey: String,
    @SerialName("file_name") val fileName: String,
    @SerialName("mime_type") val mimeType: String,
    @SerialName("byte_size") val byteSize: Long,
    val sha256: String,
    @SerialName("media_kind") val mediaKind: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    @SerialName("duration_ms") val durationMs: Long? = null,
    val waveform: List<Int>? = null,
    val thumbnail: E2eeThumbnailDescriptor? = null,
)

/** A preview image uploaded as its own blob with its own key. */
@Serializable
data class E2eeThumbnailDescriptor(
    @SerialName("file_id") val fileId: String,
    @SerialName("file_key") val fileKey: String,
    @SerialName("size_bytes") val sizeBytes: Long,
    val sha256: String,
    val width: Int? = null,
    val height: Int? = null,
)
