/*
 * Waits 180 ms, then hands off to launchVideoCamera with the same context, launcher and capture
 * state holders.
 */
package com.lanmenix.app.ui.screens.chat

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.activity.result.ActivityResult
import androidx.compose.runtime.MutableState
import java.io.File
import kotlinx.coroutines.delay

internal suspend fun launchVideoCameraDelayed(
    context: Context,
    videoCameraLauncher: ManagedActivityResultLauncher<Intent, ActivityResult>,
    videoCaptureUri: MutableState<Uri?>,
    videoCaptureFile: MutableState<File?>
) {
    // If the calling coroutine is cancelled during this pause, the camera is never launched.
    delay(180L)
    // The state holders are passed on unchanged, so anything launchVideoCamera writes into them is
    // seen by their owner.
    launchVideoCamera(
        context = context,
        videoCameraLauncher = videoCameraLauncher,
        videoCaptureUri = videoCaptureUri,
        videoCaptureFile = videoCaptureFile
    )
}
