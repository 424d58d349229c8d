/*
 * Describes what the full-screen viewer shows: an in-memory bitmap or a video file, each with a
 * title for the top bar.
 */
package com.lanmenix.app.ui.screens.chat

import android.graphics.Bitmap
import java.io.File

internal sealed interface DemoViewerState {
    val title: String

    data class ImageViewer(
        override val title: String,
        val bitmap: Bitmap
    ) : DemoViewerState

    data class VideoViewer(
        override val title: String,
        val file: File
    ) : DemoViewerState
}
