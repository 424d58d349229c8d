/*
 * Renders a chat attachment card with an image or video preview, plus a full-screen viewer dialog.
 * For image and video files, the card's effect makes sure the file is in the repository cache,
 * downloading it first if needed. It then builds a bitmap on the IO dispatcher whose longer edge
 * is capped at 960 px: images are decoded with power-of-two sampling, and videos use a scaled
 * early frame. Four state values keyed on fileId (thumbnail, loading, failed, locallyCached)
 * decide which preview block and which trailing button are drawn, while a matching action shows
 * its progress instead of a button.
 */
package com.lanmenix.app.ui.screens.chat

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.media.MediaMetadataRetriever
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.FileDownload
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.PlayCircle
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import com.lanmenix.app.data.api.dto.DemoChatFileDto
import com.lanmenix.app.data.files.AttachmentPolicy
import com.lanmenix.app.data.repository.FileRepository
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixTextSecondary
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlin.math.max

/**
 * Card for one attachment; onOpen and onDownload are only forwarded to clicks, and isOwn switches
 * the palette between the sender's own bubble and others'.
 */
@Composable
fun DemoAttachmentCard(
    baseUrl: String,
    chatId: String,
    file: DemoChatFileDto,
    repository: FileRepository,
    action: FileActionProgress?,
    onDownload: () -> Unit,
    onOpen: () -> Unit,
    isOwn: Boolean,
) {
    val isImage = AttachmentPolicy.isImage(file.mimeType)
    val isVideo = AttachmentPolicy.isVideo(file.mimeType)
    // Each piece of state is keyed on fileId, so a reused card showing a different file starts
    // fresh instead of keeping the previous preview.
    var thumbnail by remember(file.fileId) { mutableStateOf<Bitmap?>(null) }
    // Starts true for media so the spinner shows on the first frame, before the effect has run;
    // non-media never enters the loading state.
    var loading by remember(file.fileId) { mutableStateOf(isImage || isVideo) }
    var failed by remember(file.fileId) { mutableStateOf(false) }
    // Read once per fileId when the state is created; afterwards only the effect updates it, by
    // setting it to true after a download.
    var locallyCached by remember(file.fileId) { mutableStateOf(repository.isCached(file.fileId)) }
    LaunchedEffect(file.fileId) {
        // Non-media files skip loading entirely, which leaves thumbnail null and loading and
        // failed false, the combination that shows the document icon below.
        if (!isImage && !isVideo) return@LaunchedEffect
        loading = true
        failed = false
        runCatching {
            // A null result from either decoder falls through to error(), so media always ends
            // with either a thumbnail or failed set; an exception from the download or decode also
            // lands in onFailure.
            repository.let { fileRepository ->
                if (!fileRepository.isCached(file.fileId)) {
                    fileRepository.downloadToSecureCache(baseUrl, chatId, file)
                }
                // Set after the download succeeds, even if decoding later fails.
                locallyCached = true
                if (isImage) {
                    decodeDemoCachedBitmap(fileRepository, file.fileId, maxEdge = 960)
                } else {
                    createDemoVideoThumbnail(fileRepository, file.fileId, file.fileName, maxEdge = 960)
                }
            } ?: error("Unable to decode media preview")
        }
            .onSuccess { thumbnail = it }
            .onFailure { failed = true }
        loading = false
    }
    val foreground = if (isOwn) LanmenixBlack else Color.White
    val secondary = if (isOwn) LanmenixBlack.copy(alpha = 0.7f) else LanmenixTextSecondary
    val accent = if (isOwn) LanmenixBlack else LanmenixBlue
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(LanmenixBlack.copy(alpha = if (isOwn) 0.12f else 0.3f))
    ) {
        // Reading thumbnail once into a local keeps width, height and the image bitmap consistent
        // within this frame.
        if (thumbnail != null) {
            val bitmap = thumbnail!!
            // The clamp limits extreme shapes: a 4000×1000 panorama (4.0) is drawn at 1.85, and a
            // 1080×1920 portrait (0.5625) at 0.65; ContentScale.Fit then letterboxes inside the
            // black background.
            val ratio = (bitmap.width.toFloat() / bitmap.height).coerceIn(0.65f, 1.85f)
            Box(
                Modifier
                    .fillMaxWidth()
                    .aspectRatio(ratio)
                    .clickable(onClick = onOpen),
                contentAlignment = Alignment.Center,
            ) {
                Image(
                    bitmap = bitmap.asImageBitmap(),
                    contentDescription = file.fileName,
                    modifier = Modifier.fillMaxSize().background(Color.Black),
                    contentScale = ContentScale.Fit,
                )
                if (isVideo) {
                    Icon(
                        Icons.Outlined.PlayCircle,
                        contentDescription = "Play video",
                        tint = Color.White,
                        modifier = Modifier.fillMaxSize(0.24f),
                    )
                }
            }
        } else if (loading) {
            Box(
                Modifier.fillMaxWidth().height(140.dp),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(color = accent) }
        } else if (failed && (isImage || isVideo)) {
            Row(
                Modifier.fillMaxWidth().padding(12.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    if (isVideo) Icons.Outlined.PlayCircle else Icons.Outlined.Image,
                    contentDescription = null,
                    tint = secondary,
                )
                Spacer(Modifier.width(8.dp))
                Text("Preview unavailable", color = secondary)
            }
        }
        Row(
            Modifier.fillMaxWidth().padding(9.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // True only for non-media files, because media either shows a thumbnail, is still
            // loading, or has failed.
            if (thumbnail == null && !loading && !failed) {
                Icon(Icons.Outlined.Description, contentDescription = null, tint = accent)
                Spacer(Modifier.width(8.dp))
            }
            Column(Modifier.weight(1f)) {
                Text(
                    file.fileName,
                    color = foreground,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    style = MaterialTheme.typography.bodyMedium,
                )
                Text(
                    formatByteSize(file.byteSize),
                    color = secondary,
                    style = MaterialTheme.typography.bodyMedium,
                )
            }
            // An in-progress action for this same file replaces both buttons with a determinate
            // ring; the progress is clamped to the 0..1 range the indicator expects.
            if (action?.fileId == file.fileId) {
                CircularProgressIndicator(
                    progress = { action.progress.coerceIn(0f, 1f) },
                    modifier = Modifier.height(24.dp),
                    color = accent,
                    strokeWidth = 2.dp,
                )
            } else if (locallyCached || isImage || isVideo) {
                IconButton(onClick = onOpen) {
                    Icon(Icons.Outlined.OpenInNew, contentDescription = "Open", tint = accent)
                }
            } else {
                IconButton(onClick = onDownload) {
                    Icon(Icons.Outlined.FileDownload, contentDescription = "Download", tint = accent)
                }
            }
        }
    }
}

/**
 * Full-screen black dialog; usePlatformDefaultWidth = false lets it fill the window width instead
 * of the platform's default dialog width.
 */
@Composable
internal fun DemoFullScreenViewer(state: DemoViewerState, onDismiss: () -> Unit) {
    Dialog(
        onDismissRequest = onDismiss,
        properties = DialogProperties(
            usePlatformDefaultWidth = false,
        ),
    ) {
        Surface(Modifier.fillMaxSize(), color = Color.Black) {
            // DemoFullScreenViewerContent returns a composable lambda, which is invoked right
            // here.
            DemoFullScreenViewerContent(state, onDismiss)()
        }
    }
}

/**
 * Decodes in two passes, each on a freshly opened stream because the first read consumes its
 * stream. The first pass reads only the dimensions, and the second decodes with the computed
 * sample size. Returns null when the bounds are not positive.
 */
internal suspend fun decodeDemoCachedBitmap(
    repository: FileRepository,
    fileId: String,
    maxEdge: Int,
): Bitmap? = withContext(Dispatchers.IO) {
    val bounds = BitmapFactory.Options().apply { inJustDecodeBounds = true }
    repository.openCachedStream(fileId).use { BitmapFactory.decodeStream(it, null, bounds) }
    // Non-positive bounds mean BitmapFactory could not read the header, so null is returned and
    // the caller marks the preview failed.
    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) return@withContext null
    // Double the sample size until the longer decoded edge fits within maxEdge.
    var sample = 1
    // Example: for 4000×3000 with maxEdge 960, the sample goes 1, 2, 4 (1000 > 960), then 8,
    // giving a decode of about 500×375.
    while (max(bounds.outWidth / sample, bounds.outHeight / sample) > maxEdge) sample *= 2
    repository.openCachedStream(fileId).use { stream ->
        BitmapFactory.decodeStream(stream, null, BitmapFactory.Options().apply { inSampleSize = sample })
    }
}

/**
 * Grabs an early frame from the file that openForViewing returns, scales it down if needed, and
 * always releases the retriever and deletes that file, even on failure or early return.
 */
private suspend fun createDemoVideoThumbnail(
    repository: FileRepository,
    fileId: String,
    displayName: String,
    maxEdge: Int,
): Bitmap? = withContext(Dispatchers.IO) {
    val file = repository.openForViewing(fileId, displayName)
    try {
        val retriever = MediaMetadataRetriever()
        try {
            retriever.setDataSource(file.absolutePath)
            // Asks for the sync frame closest to time 0; if that returns null, it falls back to
            // the retriever's default frame, and if both are null it returns null.
            val raw = retriever.getFrameAtTime(
                0L,
                MediaMetadataRetriever.OPTION_CLOSEST_SYNC,
            ) ?: retriever.frameAtTime
            ?: return@withContext null
            val edge = max(raw.width, raw.height)
            // Frames already within the limit are returned unscaled and are not recycled.
            if (edge <= maxEdge) return@withContext raw
            // Example: a 1920×1080 frame with maxEdge 960 gives a scale of 0.5 and a result of
            // 960×540; coerceAtLeast(1) keeps very thin frames from scaling to zero.
            val scale = maxEdge.toFloat() / edge
            Bitmap.createScaledBitmap(
                raw,
                (raw.width * scale).toInt().coerceAtLeast(1),
                (raw.height * scale).toInt().coerceAtLeast(1),
                true,
            ).also { raw.recycle() }
        } finally {
            // Release runs before the outer finally, so the retriever is closed before the file it
            // reads is deleted.
            retriever.release()
        }
    } finally {
        // Runs on every path, including null returns and exceptions, after the retriever has been
        // released.
        file.delete()
    }
}
