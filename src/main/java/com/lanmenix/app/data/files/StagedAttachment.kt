package com.lanmenix.app.data.files

/**
 * A picked file copied into the secure cache under fileId, which is also the id it is uploaded
 * with.
 */
data class StagedAttachment(
    val fileId: String,
    val displayName: String,
    val mimeType: String,
    val byteSize: Long,
    val origin: AttachmentOrigin,
)
