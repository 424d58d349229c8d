package com.lanmenix.app.crypto.v1

import java.io.File

/** Media facts gathered before an upload; the thumbnail file, when present, is uploaded beside it. */
data class PreparedE2eeMedia(
    val mediaKind: String? = null,
    val width: Int? = null,
    val height: Int? = null,
    val durationMs: Long? = null,
    val waveform: List<Int>? = null,
    val thumbnailFile: File? = null,
    val thumbnailWidth: Int? = null,
    val thumbnailHeight: Int? = null,
)
