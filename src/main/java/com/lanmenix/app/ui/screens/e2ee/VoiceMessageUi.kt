/*
 * Records a voice clip with a press-and-hold microphone button and draws its waveform.
 * VoiceGestureMic keeps the recorder, output file, lock flag, timer and amplitude samples in
 * remembered state. A press checks the microphone permission or asks for it, start opens a
 * MediaRecorder that writes to a cache file, and a polling effect samples loudness about every 100
 * ms until finish stops the recorder. finish either hands the file, its duration and a waveform
 * shortened by normalizeWaveform to onRecorded, or deletes it. VoiceWaveform draws such 0–100
 * levels as bars, and formatVoiceDuration builds the timer label.
 */
package com.lanmenix.app.ui.screens.e2ee

import android.Manifest
import android.content.pm.PackageManager
import android.media.MediaRecorder
import android.os.Build
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.animation.core.animateDpAsState
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.gestures.awaitEachGesture
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Mic
import androidx.compose.material.icons.outlined.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.core.content.ContextCompat
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixDanger
import java.io.File
import kotlinx.coroutines.delay

/**
 * Hold to record and release to send. Dragging more than 110 px left cancels, and dragging more
 * than 110 px up locks, so recording goes on after release until a later tap sends it. Failures go
 * to onError as text.
 */
@Composable
fun VoiceGestureMic(
    enabled: Boolean,
    onRecorded: (RecordedVoice) -> Unit,
    onError: (String) -> Unit
) {
    val context = LocalContext.current
    val language = LocalLanguage.current
    // recorder and file are non-null only between a successful start and the matching finish.
    val recorder = remember { mutableStateOf<MediaRecorder?>(null) }
    val file = remember { mutableStateOf<File?>(null) }
    val recording = remember { mutableStateOf(false) }
    val locked = remember { mutableStateOf(false) }
    val startedAt = remember { mutableLongStateOf(0L) }
    val elapsed = remember { mutableLongStateOf(0L) }
    // Holds at most the 96 latest samples, each in 2..100.
    val amplitudes = remember { mutableStateListOf<Int>() }

    fun finish(send: Boolean) {
        val output = file.value
        // Returns early when not recording, so a second call, from the polling loop or the
        // gesture, does nothing.
        if (!recording.value) return
        // A failed stop is reported and marks the clip unusable, but release is still attempted.
        val stopped = runCatching { recorder.value?.stop() }
            .onFailure { onError(it.message ?: "Unable to finish recording") }
            .isSuccess
        runCatching { recorder.value?.release() }
        recorder.value = null
        recording.value = false
        locked.value = false
        // Clamped to 1..60000 ms, so a release 250 ms after start gives 250 and an instant release
        // gives 1.
        elapsed.longValue = (System.currentTimeMillis() - startedAt.longValue).coerceIn(1L, 60_000L)
        // Only a cleanly stopped file that exists and is non-empty is handed on; otherwise it is
        // deleted so the cache does not collect partial clips.
        if (send && stopped && output != null && output.exists() && output.length() > 0) {
            file.value = null
            onRecorded(RecordedVoice(output, elapsed.longValue, normalizeWaveform(amplitudes)))
        } else {
            output?.delete()
            file.value = null
        }
    }

    // Does nothing when disabled or already recording; any setup exception is passed to onError.
    fun start() {
        if (!enabled || recording.value) return
        runCatching {
            val dir = File(context.cacheDir, "voice_outgoing").apply { mkdirs() }
            val output = dir.resolve("voice_${System.currentTimeMillis()}.m4a")
            // From API 31 the context-taking constructor is used; older versions use the
            // no-argument one.
            val mediaRecorder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) MediaRecorder(context) else MediaRecorder()
            mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC)
            mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4)
            mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC)
            // Mono AAC at 44.1 kHz and 96 kbps in an MPEG-4 container, matching the .m4a name.
            mediaRecorder.setAudioChannels(1)
            mediaRecorder.setAudioSamplingRate(44_100)
            mediaRecorder.setAudioEncodingBitRate(96_000)
            mediaRecorder.setOutputFile(output.absolutePath)
            // A recorder that fails to prepare or start is released before the error is reported.
            runCatching { mediaRecorder.prepare(); mediaRecorder.start() }.onFailure { mediaRecorder.release() }.getOrThrow()
            // State is set only after start succeeded, so a failure leaves recording false.
            file.value = output
            recorder.value = mediaRecorder
            recording.value = true
            locked.value = false
            startedAt.longValue = System.currentTimeMillis()
            elapsed.longValue = 0L
            amplitudes.clear()
        }.onFailure { onError(it.message ?: "Unable to start recording") }
    }

    // A grant starts recording; a denial reports a localized message.
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission()
    ) { granted -> if (granted) start() else onError(tr(language, "Microphone permission is required", "Требуется доступ к микрофону", "Mikrofonga ruxsat kerak")) }

    fun beginAfterPermission() {
        val granted = ContextCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED
        if (granted) start() else permissionLauncher.launch(Manifest.permission.RECORD_AUDIO)
    }

    // The effect restarts whenever recording changes, and the loop runs only while it is true.
    LaunchedEffect(recording.value) {
        while (recording.value) {
            elapsed.longValue = (System.currentTimeMillis() - startedAt.longValue).coerceAtMost(60_000L)
            val sample = runCatching { recorder.value?.maxAmplitude ?: 0 }.getOrDefault(0)
            // maxAmplitude is scaled against 32767 to a percentage: 16384 gives 50, and silence is
            // raised to 2.
            amplitudes.add(((sample / 32767f) * 100).toInt().coerceIn(2, 100))
            // Keeps a sliding window of 96 samples, about the last 9.6 seconds.
            if (amplitudes.size > 96) amplitudes.removeAt(0)
            // At the 60-second cap the clip is finished and sent automatically.
            if (elapsed.longValue >= 60_000L) {
                finish(send = true)
                break
            }
            delay(100)
        }
    }

    // An active recording is discarded when the button leaves the composition.
    DisposableEffect(Unit) {
        onDispose { if (recording.value) finish(send = false) }
    }

    // A locked button rises 34 dp above its resting place.
    val lift by animateDpAsState(if (locked.value) (-34).dp else 0.dp, label = "voiceLift")
    Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.Top) {
        if (recording.value) {
            Text(
                text = if (locked.value) tr(language, "Tap to send", "Нажмите для отправки", "Yuborish uchun bosing") else tr(language, "Up to lock · left to cancel", "Вверх — закрепить · влево — отменить", "Yuqoriga — qulflash · chapga — bekor"),
                style = MaterialTheme.typography.labelSmall
            )
            Text(formatVoiceDuration(elapsed.longValue), style = MaterialTheme.typography.labelMedium)
        }
        Surface(
            modifier = Modifier
                .offset(y = lift)
                .size(48.dp)
                .pointerInput(enabled) {
                    awaitEachGesture {
                        val down = awaitFirstDown()
                        if (!enabled) return@awaitEachGesture
                        // In locked mode a press followed by release or cancellation sends the
                        // clip.
                        if (locked.value && recording.value) {
                            down.consume()
                            waitForUpOrCancellation()
                            finish(send = true)
                            return@awaitEachGesture
                        }
                        // Recording starts on press; if the permission dialog is shown, it starts
                        // only after the grant.
                        beginAfterPermission()
                        // Dragging left cancels the recording, dragging up locks it
                        val startPoint = down.position
                        var cancelled = false
                        var lockedDuringGesture = false
                        while (true) {
                            val event = awaitPointerEvent()
                            val change = event.changes.firstOrNull() ?: break
                            val dx = change.position.x - startPoint.x
                            val dy = change.position.y - startPoint.y
                            // Thresholds are in pixels, and the flags stay set even if the finger
                            // moves back.
                            if (dx < -110f) cancelled = true
                            if (dy < -110f) lockedDuringGesture = true
                            // The loop ends on release, or when the event carries no change.
                            if (!change.pressed) break
                            change.consume()
                        }
                        when {
                            cancelled -> finish(send = false)
                            lockedDuringGesture -> locked.value = true
                            else -> finish(send = true)
                        }
                    }
                },
            shape = CircleShape,
            color = if (recording.value) LanmenixDanger else LanmenixBlue.copy(alpha = 0.14f)
        ) {
            Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                Icon(
                    when {
                        locked.value -> Icons.Outlined.Lock
                        recording.value -> Icons.Outlined.Stop
                        else -> Icons.Outlined.Mic
                    },
                    contentDescription = null
                )
            }
        }
    }
}

/**
 * Each value becomes one bar in an equal-width slot spanning the canvas.
 */
@Composable
fun VoiceWaveform(values: List<Int>, modifier: Modifier = Modifier) {
    Canvas(
        modifier = modifier
    ) {
        // An empty list draws a single bar of level 4.
        val safeValues = values.ifEmpty { listOf(4) }
        // For example, 300 px wide with 48 values gives 6.25 px slots and 3.75 px bars inset by
        // 1.25 px.
        val barWidth = size.width / safeValues.size
        safeValues.forEachIndexed { index, value ->
            val height = (size.height * value.coerceIn(0, 100) / 100f).coerceAtLeast(4f)
            drawRoundRect(
                color = LanmenixBlue,
                topLeft = Offset(index * barWidth + barWidth * 0.2f, (size.height - height) / 2f),
                size = Size(barWidth * 0.6f, height),
                cornerRadius = CornerRadius(barWidth * 0.3f, barWidth * 0.3f)
            )
        }
    }
}

/**
 * Returns at most 48 levels, each clamped to 2..100.
 */
fun normalizeWaveform(values: List<Int>): List<Int> {
    // An empty recording gets a fixed three-bar placeholder.
    if (values.isEmpty()) return listOf(5, 8, 5)
    val target = 48
    if (values.size <= target) return values.map { it.coerceIn(2, 100) }
    // Downsamples by picking evenly spaced samples: 96 values give step 2.0 and indices 0, 2, …,
    // 94.
    val step = values.size.toDouble() / target
    return (0 until target).map { index -> values[(index * step).toInt().coerceAtMost(values.lastIndex)].coerceIn(2, 100) }
}

/**
 * Truncates to whole seconds, so 65400 ms gives "1:05" and negative input gives "0:00".
 */
fun formatVoiceDuration(ms: Long): String {
    val total = (ms / 1000).coerceAtLeast(0)
    return "%d:%02d".format(total / 60, total % 60)
}
