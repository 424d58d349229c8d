package com.lanmenix.app.data.files

/**
 * How an attachment is shown, decided by its MIME type.
 */
object AttachmentPolicy {
    fun isImage(mimeType: String): Boolean = mimeType.startsWith("image/")

    fun isVideo(mimeType: String): Boolean = mimeType.startsWith("video/")

    fun displayType(mimeType: String): String = when {
        isImage(mimeType) -> "Image"
        isVideo(mimeType) -> "Video"
        mimeType == "application/pdf" -> "PDF"
        mimeType.startsWith("text/") -> "Text"
        else -> "File"
    }
}
