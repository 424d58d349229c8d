/*
 * Describes what a viewer shows: a decoded image bitmap or a video file, each with a title.
 */
package com.lanmenix.app.ui.screens.e2ee

import android.graphics.Bitmap
import java.io.File

sealed interface E2eeViewerState {
    val title: String

    data class ImageViewer(
        override val title: String,
        val bitmap: Bitmap,
    ) : E2eeViewerState

    data class VideoViewer(
        override val title: String,
        val file: File,
    ) : E2eeViewerState
}
