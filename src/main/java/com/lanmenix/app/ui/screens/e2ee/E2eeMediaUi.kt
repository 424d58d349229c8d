/*
 * Renders end-to-end encrypted chat attachments in Compose: an inline preview card for images,
 * videos and other files, a small voice-message player, and a full-screen dialog wrapper. All
 * media bytes come through E2eeRepository, which caches attachments and thumbnails under a cache
 * key. decodeCachedBitmap reads that cache twice, first to choose a downsample factor and then to
 * decode. The preview hands voice attachments to the player before creating any preview state, and
 * keys its remembered state on the attachment's fileId so a different attachment starts fresh. The
 * voice player owns one MediaPlayer and one temporary file, and releases both when it leaves
 * composition or the attachment changes.
 */
package com.lanmenix.app.ui.screens.e2ee

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaPlayer
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.Pause
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import com.lanmenix.app.crypto.v1.E2eeAttachmentDescriptor
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixSurfaceAlt
import com.lanmenix.app.ui.theme.LanmenixTextSecondary
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Voice attachments go to VoiceAttachmentPlayer. Images and videos load a thumbnail in the
 * background and show a spinner, a failure row or the image. Any other file shows a plain file
 * row. onOpen is wired to the image and to the View/Play button, and onDownload to the download
 * icon.
 */
@Composable
fun E2eeAttachmentPreview(
    baseUrl: String,
    chatId: String,
    descriptor: E2eeAttachmentDescriptor,
    repository: E2eeRepository,
    onOpen: () -> Unit,
    onDownload: () -> Unit,
) {
    // Either the MIME prefix or mediaKind can mark a kind, so one attachment can match both
    // isImage and isVideo. In that case the video icon and the "Play" label win in the checks
    // below.
    val isImage = descriptor.mimeType.startsWith("image/") || descriptor.mediaKind == "image"
    val isVideo = descriptor.mimeType.startsWith("video/") || descriptor.mediaKind == "video"
    // Voice is checked first and returns early. For example, mimeType "audio/ogg" with mediaKind
    // "image" still goes to the voice player.
    val isVoice = descriptor.mediaKind == "voice" || descriptor.mimeType.startsWith("audio/")
    if (isVoice) {
        VoiceAttachmentPlayer(baseUrl, chatId, descriptor, repository, onDownload)
        return
    }
    var thumbnail by remember(descriptor.fileId) { mutableStateOf<Bitmap?>(null) }
    // Starts true only for images and videos, so the spinner shows on the first frame before the
    // effect runs. Other files start false and fall through to the plain file row.
    var loading by remember(descriptor.fileId) { mutableStateOf(isImage || isVideo) }
    var failed by remember(descriptor.fileId) { mutableStateOf(false) }

    val thumbnailDescriptor = descriptor.thumbnail
    // Restarts when either the attachment or its thumbnail fileId changes. Non-visual kinds return
    // at once, leaving loading false.
    LaunchedEffect(descriptor.fileId, thumbnailDescriptor?.fileId) {
        if (!isImage && !isVideo) return@LaunchedEffect
        loading = true
        failed = false
        runCatching {
            // Prefer the dedicated thumbnail; fall back to the full attachment if none is cached.
            val cacheKey = thumbnailDescriptor?.let { repository.ensureThumbnailCached(baseUrl, chatId, it) }
                ?: repository.ensureAttachmentCached(baseUrl, chatId, descriptor)
            // An exception from ensureThumbnailCached is not covered by the elvis above. It ends
            // runCatching and marks the preview failed. A null decode is turned into a thrown
            // error so that it also reaches onFailure.
            decodeCachedBitmap(repository, cacheKey, maxEdge = 960) ?: error("Unable to decode media thumbnail")
        }.onSuccess { thumbnail = it }.onFailure { failed = true }
        // Cleared after both outcomes, so the card moves on to either the image or the failure
        // row.
        loading = false
    }

    Surface(
        modifier = Modifier.widthIn(max = 190.dp),
        shape = RoundedCornerShape(14.dp),
        color = LanmenixSurfaceAlt,
    ) {
        Column(Modifier.fillMaxWidth()) {
            val bitmap = thumbnail
            if (bitmap != null) {
                // A 1080×1920 portrait gives 0.5625, which is raised to 0.65. A 3000×1000 panorama
                // gives 3.0, which is lowered to 1.85. ContentScale.Fit then letterboxes the
                // bitmap inside the clamped box.
                val ratio = (bitmap.width.toFloat() / bitmap.height.toFloat()).coerceIn(0.65f, 1.85f)
                Box(
                    modifier = Modifier
                        .widthIn(max = 190.dp)
                        .heightIn(max = 190.dp)
                        .aspectRatio(ratio)
                        .clip(RoundedCornerShape(topStart = 14.dp, topEnd = 14.dp))
                        .clickable(onClick = onOpen),
                    contentAlignment = Alignment.Center,
                ) {
                    Image(
                        bitmap = bitmap.asImageBitmap(),
                        contentDescription = descriptor.fileName,
                        modifier = Modifier.fillMaxSize(),
                        contentScale = ContentScale.Fit,
                    )
                    if (isVideo) {
                        // For videos, a translucent dim layer with a play icon covering 24% of the
                        // box is drawn over the thumbnail.
                        Box(
                            modifier = Modifier.fillMaxSize().background(Color.Black.copy(alpha = 0.18f)),
                            contentAlignment = Alignment.Center,
                        ) {
                            Icon(
                                imageVector = Icons.Outlined.PlayCircle,
                                contentDescription = "Play video",
                                modifier = Modifier.fillMaxSize(0.24f),
                                tint = Color.White,
                            )
                        }
                    }
                }
            } else if (loading) {
                // Fixed 96dp placeholder shown while the thumbnail is still loading, since there
                // is no bitmap yet to size from.
                Box(
                    modifier = Modifier.widthIn(max = 190.dp).height(96.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator(color = LanmenixBlue)
                }
            } else if (failed) {
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        imageVector = if (isVideo) Icons.Outlined.PlayCircle else Icons.Outlined.Image,
                        contentDescription = null,
                        tint = LanmenixTextSecondary,
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(text = "Preview unavailable", color = LanmenixTextSecondary)
                }
            } else {
                // Reached for non-image, non-video attachments, because their loading starts false
                // and the effect never sets failed for them.
                Row(
                    modifier = Modifier.fillMaxWidth().padding(14.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.Description, contentDescription = null, tint = LanmenixTextSecondary)
                    Spacer(Modifier.width(8.dp))
                    Text(text = descriptor.fileName, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                }
            }

            // For byteSize 2_500_000, a size of 1920×1080 and durationMs 65_000, this builds "2.4
            // MB · 1920×1080 · 1:05 · AES-256-GCM". The dimensions appear only when both width and
            // height are present.
            val metadata = buildString {
                append(formatBytes(descriptor.byteSize))
                if (descriptor.width != null && descriptor.height != null) append(" · ${descriptor.width}×${descriptor.height}")
                descriptor.durationMs?.let { append(" · ${formatDuration(it)}") }
                append(" · AES-256-GCM")
            }
            Row(
                modifier = Modifier.fillMaxWidth().padding(horizontal = 10.dp, vertical = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(text = descriptor.fileName, color = Color.White, maxLines = 1, overflow = TextOverflow.Ellipsis)
                    Text(
                        text = metadata,
                        color = LanmenixTextSecondary,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.bodySmall,
                    )
                }
                // The open button appears only for visual kinds, and tapping the thumbnail calls
                // the same onOpen.
                if (isImage || isVideo) {
                    TextButton(onClick = onOpen) {
                        Text(if (isVideo) "Play" else "View")
                    }
                }
                IconButton(onClick = onDownload) {
                    Icon(Icons.Outlined.Download, contentDescription = "Download encrypted media")
                }
            }
        }
    }
}

/**
 * Plays a voice attachment by caching it through the repository, copying it into a temporary file
 * and handing that file's path to MediaPlayer. All state is keyed on fileId. Progress comes from
 * polling the player, not from callbacks.
 */
@Composable
private fun VoiceAttachmentPlayer(
    baseUrl: String,
    chatId: String,
    descriptor: E2eeAttachmentDescriptor,
    repository: E2eeRepository,
    onDownload: () -> Unit,
) {
    var loading by remember(descriptor.fileId) { mutableStateOf(false) }
    var playing by remember(descriptor.fileId) { mutableStateOf(false) }
    var progress by remember(descriptor.fileId) { mutableStateOf(0f) }
    var tempFile by remember(descriptor.fileId) { mutableStateOf<File?>(null) }
    // Kept as a state holder rather than a delegate, so the local functions and the completion
    // listener read and write the same object.
    val player = remember(descriptor.fileId) { mutableStateOf<MediaPlayer?>(null) }
    val scope = rememberCoroutineScope()

    // stop and release are wrapped separately, so an exception from stop on a player in the wrong
    // state still lets release run. Only deleteTemp removes the temporary file and clears the
    // repository's temporary media. A normal completion keeps the file, so a replay skips
    // re-caching.
    fun releasePlayer(deleteTemp: Boolean = false) {
        runCatching { player.value?.stop() }
        runCatching { player.value?.release() }
        player.value = null
        playing = false
        if (deleteTemp) {
            tempFile?.delete()
            tempFile = null
            repository.clearTemporaryMediaFiles()
        }
    }

    // Poll the player position while playback is running.
    LaunchedEffect(playing) {
        // Sets progress every 150 ms, for example position 4500 of duration 9000 gives 0.5. When
        // playing turns false, the effect keyed on it is cancelled and restarted, which ends the
        // loop. The duration check prevents a division by zero.
        while (playing) {
            player.value?.takeIf { it.duration > 0 }?.let {
                progress = it.currentPosition.toFloat() / it.duration.toFloat()
            }
            delay(150)
        }
    }
    // Runs when the player leaves composition or fileId changes, releasing the player and deleting
    // the temporary file.
    DisposableEffect(descriptor.fileId) { onDispose { releasePlayer(deleteTemp = true) } }

    // Pausing keeps both the player and the temporary file, so the next tap calls start on the
    // same player and resumes from the paused position. Only starting playback launches a
    // coroutine.
    fun togglePlayback() {
        if (playing) {
            player.value?.pause()
            playing = false
            return
        }
        scope.launch {
            loading = true
            runCatching {
                // The temporary file is reused only while it still exists on disk. Otherwise the
                // attachment is cached and copied again.
                val file = tempFile?.takeIf { it.exists() } ?: run {
                    val cacheKey = repository.ensureAttachmentCached(baseUrl, chatId, descriptor)
                    repository.createTemporaryCachedFile(cacheKey, descriptor.fileName).also { tempFile = it }
                }
                // A new player is built only when none is held, which happens on the first play or
                // after completion released the previous one.
                if (player.value == null) {
                    MediaPlayer().apply {
                        // A player that can't be prepared is released before the failure is swallowed.
                        runCatching { setDataSource(file.absolutePath); prepare() }.onFailure { release() }.getOrThrow()
                        // On completion, progress resets to 0 and the player is released without
                        // deleting the temporary file.
                        setOnCompletionListener {
                            progress = 0f
                            releasePlayer()
                        }
                    }.also { player.value = it }
                }
                // playing becomes true only after start. Any failure earlier in runCatching leaves
                // it false.
                player.value?.start()
                playing = true
            }
            // Reset whatever the outcome, because runCatching swallows the failure and no error is
            // shown.
            loading = false
        }
    }

    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(14.dp),
        color = LanmenixSurfaceAlt,
    ) {
        Column(Modifier.fillMaxWidth().padding(12.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Disabled while loading, so a second tap cannot launch a parallel load.
                IconButton(onClick = ::togglePlayback, enabled = !loading) {
                    if (loading) {
                        CircularProgressIndicator(
                            modifier = Modifier.size(20.dp),
                            strokeWidth = 2.dp,
                            color = LanmenixBlue,
                        )
                    } else {
                        Icon(
                            imageVector = if (playing) Icons.Outlined.Pause else Icons.Outlined.PlayCircle,
                            contentDescription = if (playing) "Pause voice" else "Play voice",
                            tint = LanmenixBlue,
                        )
                    }
                }
                Column(Modifier.weight(1f)) {
                    // A fixed list of bar values is drawn when the descriptor carries no waveform.
                    VoiceWaveform(
                        descriptor.waveform ?: listOf(8, 18, 35, 62, 42, 25, 48, 75, 55, 28, 12),
                        Modifier.fillMaxWidth().height(38.dp),
                    )
                    LinearProgressIndicator(
                        progress = { progress },
                        modifier = Modifier.fillMaxWidth().padding(top = 4.dp),
                        color = LanmenixBlue,
                    )
                }
                Spacer(Modifier.width(8.dp))
                // A missing duration is passed as 0L.
                Text(formatVoiceDuration(descriptor.durationMs ?: 0L), color = Color.White, style = MaterialTheme.typography.bodySmall)
                IconButton(onClick = onDownload) {
                    Icon(Icons.Outlined.Download, contentDescription = "Download encrypted voice message")
                }
            }
            Text(
                text = "${formatBytes(descriptor.byteSize)} · E2EE · AES-256-GCM",
                color = LanmenixTextSecondary,
                style = MaterialTheme.typography.bodySmall,
            )
        }
    }
}

/**
 * Setting usePlatformDefaultWidth to false lets the black surface fill the whole window instead of
 * the platform's dialog width. Both dismiss requests and the content's own close action use
 * onDismiss.
 */
@Composable
fun E2eeFullScreenViewer(
    state: E2eeViewerState,
    onDismiss: () -> Unit,
) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(usePlatformDefaultWidth = false),
    ) {
        Surface(
            modifier = Modifier.fillMaxSize(),
            color = Color.Black,
        ) {
            E2eeFullScreenViewerContent(state = state, onDismiss = onDismiss)
        }
    }
}

/**
 * Runs on the IO dispatcher. The first pass decodes only the bounds and returns null if the header
 * cannot be read. The stream is opened a second time because the first pass consumes it.
 */
suspend fun decodeCachedBitmap(
    repository: E2eeRepository,
    cacheKey: String,
    maxEdge: Int,
): Bitmap? = withContext(Dispatchers.IO) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    repository.openCachedStream(cacheKey).use { BitmapFactory.decodeStream(it, null, bounds) }
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
    var sample = 1
    // With 4000×3000 and maxEdge 960, sample goes 1→4000, 2→2000, 4→1000, 8→500 and stops at 8, so
    // the decoder returns about 500×375.
    while (maxOf(bounds.outWidth / sample, bounds.outHeight / sample) > maxEdge) sample *= 2
    val options = BitmapFactory.Options().apply { inSampleSize = sample }
    // The result of decodeStream is returned as is, so a failed full decode also yields null.
    repository.openCachedStream(cacheKey).use { BitmapFactory.decodeStream(it, null, options) }
}

/**
 * Uses binary units: 1536 gives "1.5 KB" and 999 gives "999 B". String.format uses the default
 * locale, so the decimal separator can be a comma.
 */
private fun formatBytes(bytes: Long): String = when {
    bytes >= 1_048_576L -> "%.1f MB".format(bytes / 1_048_576.0)
    bytes >= 1_024L -> "%.1f KB".format(bytes / 1_024.0)
    else -> "$bytes B"
}

/**
 * Truncates to whole seconds and leaves minutes unbounded, so 3_725_000 ms gives 3725 s and
 * "62:05".
 */
private fun formatDuration(durationMs: Long): String {
    val seconds = durationMs / 1_000L
    return "%d:%02d".format(seconds / 60L, seconds % 60L)
}
