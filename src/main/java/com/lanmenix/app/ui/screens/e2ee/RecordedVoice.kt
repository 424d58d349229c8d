/*
 * Bundles a recorded voice file with its duration in milliseconds and waveform values.
 */
package com.lanmenix.app.ui.screens.e2ee

import java.io.File

data class RecordedVoice(
    val file: File,
    val durationMs: Long,
    val waveform: List<Int>,
)
