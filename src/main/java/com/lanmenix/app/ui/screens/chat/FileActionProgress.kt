/*
 * Pairs a file's id with a progress value and a display label.
 */
package com.lanmenix.app.ui.screens.chat

data class FileActionProgress(
    val fileId: String,
    val progress: Float,
    val label: String,
)
