/*
 * Waits 180 ms, then opens the content picker for any video MIME type; cancellation during the
 * wait skips the launch.
 */
package com.lanmenix.app.ui.screens.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.delay

internal suspend fun launchVideoGalleryDelayed(
    videoGalleryLauncher: ManagedActivityResultLauncher<String, Uri?>
) {
    delay(180L)
    videoGalleryLauncher.launch("video/*")
}
