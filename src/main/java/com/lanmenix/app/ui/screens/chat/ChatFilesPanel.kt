/*
 * Renders the list of files shared in a chat, with one card per file, and shows a spinner, an
 * empty state or a scrolling list depending on the loading state and whether any files exist. The
 * panel holds no state of its own. The caller supplies the files, loading flag, error text, the
 * one running action and a cache lookup. Refresh, download and open requests go back to the caller
 * through callbacks. Each row builds its subtitle from the type label, size, sender and upload
 * time. Its trailing slot shows progress, an open button or a download button.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Download
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.OpenInNew
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.lanmenix.app.data.api.dto.DemoChatFileDto
import com.lanmenix.app.data.files.AttachmentPolicy
import com.lanmenix.app.ui.components.EmptyState
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixTextSecondary

import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale

@Composable
fun ChatFilesPanel(
    files: List<DemoChatFileDto>,
    loading: Boolean,
    error: String?,
    action: FileActionProgress?,
    isCached: (String) -> Boolean,
    onRefresh: () -> Unit,
    onDownload: (DemoChatFileDto) -> Unit,
    onOpen: (DemoChatFileDto) -> Unit
) {
    // The spinner appears only when nothing can be shown yet. Once files exist, a reload keeps the
    // list visible and only disables the refresh button.
    if (loading && files.isEmpty()) {
        Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            CircularProgressIndicator(color = LanmenixBlue)
        }
    } else if (files.isEmpty()) {
        // When there are no files, the error text takes the place of the hint, so a failed first
        // load is reported here rather than as a separate list item.
        EmptyState(
            "No files yet",
            error ?: "Photos and documents shared in this chat will appear here.",
            Icons.Outlined.Description,
            Modifier.fillMaxSize()
        )
    } else {
        LazyColumn(
            modifier = Modifier.fillMaxSize(),
            contentPadding = PaddingValues(16.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            // The header is a list item, so it scrolls away with the files instead of staying
            // pinned.
            item(key = "files-header") {
                Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    Text("Files", modifier = Modifier.weight(1f), style = MaterialTheme.typography.titleMedium)
                    IconButton(onClick = onRefresh, enabled = !loading) {
                        Icon(Icons.Outlined.Refresh, contentDescription = "Refresh files")
                    }
                }
            }
            // A blank error string counts as no error and adds no item.
            if (!error.isNullOrBlank()) {
                item(key = "files-error") {
                    Text(error, color = MaterialTheme.colorScheme.error, style = MaterialTheme.typography.bodyMedium)
                }
            }
            // Rows are keyed by fileId so each row keeps its identity when a refresh reorders the
            // list. Compose rejects duplicate keys, so every fileId must be unique within the
            // list.
            items(files, key = { it.fileId }) { file ->
                // Only the file the running action belongs to shows its progress
                val active = action?.takeIf { it.fileId == file.fileId }
                ChatFileRow(
                    file,
                    active?.progress,
                    active?.label,
                    isCached(file.fileId),
                    { onDownload(file) },
                    { onOpen(file) }
                )
            }
        }
    }
}

@Composable
fun ChatFileRow(
    file: DemoChatFileDto,
    progress: Float?,
    actionLabel: String?,
    cached: Boolean,
    onDownload: () -> Unit,
    onOpen: () -> Unit
) {
    // Any MIME type that the policy does not class as an image gets the document icon.
    val leading = if (AttachmentPolicy.isImage(file.mimeType)) Icons.Outlined.Image else Icons.Outlined.Description
    // listOfNotNull drops a missing size, sender or date rather than leaving an empty slot between
    // bullets. For example, a 2048-byte file with no sender and no upload time shows only the type
    // label and "2.0 KB".
    SecureCard(
        title = file.fileName,
        subtitle = listOfNotNull(
            AttachmentPolicy.displayType(file.mimeType),
            file.byteSize?.let(::formatByteSize),
            file.senderName?.let { "by $it" },
            formatAttachmentDate(file.uploadedAt)
        ).joinToString(" • "),
        icon = leading,
        trailing = {
            if (progress != null) {
                Column(horizontalAlignment = Alignment.CenterHorizontally) {
                    // The value is clamped before drawing, so a reported 1.3 shows a full ring and
                    // -0.2 shows an empty one.
                    CircularProgressIndicator(progress = { progress.coerceIn(0f, 1f) }, modifier = Modifier.height(24.dp), color = LanmenixBlue, strokeWidth = 2.dp)
                    Spacer(Modifier.height(3.dp))
                    Text(actionLabel ?: "Working…", color = LanmenixTextSecondary, style = MaterialTheme.typography.bodyMedium)
                }
            } else if (cached) {
                // A running action takes precedence: a cached file that is being processed shows
                // progress, not the open button.
                IconButton(onOpen) { Icon(Icons.Outlined.OpenInNew, contentDescription = "Open file") }
            } else {
                IconButton(onDownload) { Icon(Icons.Outlined.Download, contentDescription = "Download file") }
            }
        }
    )
}

/**
 * The thresholds are binary, and Locale.US keeps a dot as the decimal separator. 1023 gives "1023
 * B" and 1536 gives "1.5 KB". Everything from 1 MiB upward stays in MB, so 5 GiB prints as "5120.0
 * MB".
 */
fun formatByteSize(bytes: Long?): String {
    if (bytes == null) return ""
    return when {
        bytes < 1024 -> "$bytes B"
        // Rounding can show the unit boundary. 1048575 bytes is just under 1024 KB and prints as
        // "1024.0 KB".
        bytes < 1024 * 1024 -> String.format(Locale.US, "%.1f KB", bytes / 1024f)
        else -> String.format(Locale.US, "%.1f MB", bytes / (1024f * 1024f))
    }
}

// Accepts UTC instants as well as timestamps with an explicit offset
internal fun formatAttachmentDate(value: String?): String? {
    if (value.isNullOrBlank()) return null
    // The formatter converts to the device's current zone, and month names follow the default
    // locale.
    val formatter = DateTimeFormatter.ofPattern("dd MMM, HH:mm").withZone(ZoneId.systemDefault())
    // The plain instant form is tried first, then the offset form. A string that matches neither
    // yields null, so the date is left out of the subtitle.
    val instant = runCatching { Instant.parse(value) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(value).toInstant() }.getOrNull()
    return instant?.let(formatter::format)
}
