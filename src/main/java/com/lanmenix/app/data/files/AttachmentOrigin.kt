package com.lanmenix.app.data.files

/**
 * Where a staged attachment came from: the five choices of the attachment picker sheet.
 */
enum class AttachmentOrigin {
    PhotoGallery,
    PhotoCamera,
    VideoGallery,
    VideoCamera,
    Document,
}
