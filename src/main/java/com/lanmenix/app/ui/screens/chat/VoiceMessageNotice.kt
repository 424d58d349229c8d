/*
 * Shows a fixed notice that voice messages are not available yet; show suspends while the snackbar
 * is displayed.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.material3.SnackbarHostState

internal class VoiceMessageNotice(
    private val snackbar: SnackbarHostState,
) {
    suspend fun show() {
        snackbar.showSnackbar("Voice messages will be added later.")
    }
}
