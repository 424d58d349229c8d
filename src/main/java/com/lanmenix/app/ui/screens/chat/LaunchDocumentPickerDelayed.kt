/*
 * Opens the system document picker after a short pause, limited to PDF, plain text, and Word,
 * Excel and PowerPoint files in both legacy and Open XML formats.
 */
package com.lanmenix.app.ui.screens.chat

import android.net.Uri
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.delay

internal suspend fun launchDocumentPickerDelayed(
    documentLauncher: ManagedActivityResultLauncher<Array<String>, Uri?>
) {
    // Waits 180 ms first; cancelling the coroutine during this wait means the picker never opens.
    delay(180L)
    documentLauncher.launch(
        arrayOf(
            "application/pdf",
            "text/plain",
            "application/msword",
            "application/vnd.openxmlformats-officedocument.wordprocessingml.document",
            "application/vnd.ms-excel",
            "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet",
            "application/vnd.ms-powerpoint",
            "application/vnd.openxmlformats-officedocument.presentationml.presentation"
        )
    )
}
