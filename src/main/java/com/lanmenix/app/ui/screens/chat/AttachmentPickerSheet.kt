/*
 * Shows a modal bottom sheet that offers five sources for a chat attachment: gallery photo, camera
 * photo, gallery video, recorded video and any file. The sheet launches no picker itself. Each
 * card first calls onDismiss and then the callback for its source, so the caller owns both the
 * sheet's visibility and the launch of the picker or camera. The 50 MB limit is only stated in the
 * text; nothing here checks file size or type.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.CameraAlt
import androidx.compose.material.icons.outlined.Description
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.VideoLibrary
import androidx.compose.material.icons.outlined.Videocam
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.theme.LanmenixTextSecondary

/**
 * The opt-in is needed because ModalBottomSheet is marked experimental in Material3.
 */
@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun AttachmentPickerSheet(
    onDismiss: () -> Unit,
    onPhotoGallery: () -> Unit,
    onPhotoCamera: () -> Unit,
    onVideoGallery: () -> Unit,
    onVideoCamera: () -> Unit,
    onDocument: () -> Unit
) {
    // Swiping the sheet away or tapping outside it calls onDismiss, the same path as the Cancel
    // button, and no source callback runs.
    ModalBottomSheet(onDismissRequest = onDismiss) {
        Column(
            Modifier
                .fillMaxWidth()
                .padding(horizontal = 18.dp, vertical = 8.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)
        ) {
            Text("Attach media", style = MaterialTheme.typography.titleLarge)
            // This text only informs the user; size and type checks must happen wherever the
            // chosen file is handled.
            Text(
                "Limit: 50 MB. Any file type selected through Android is encrypted and stored in the protected local cache.",
                style = MaterialTheme.typography.bodyMedium,
                color = LanmenixTextSecondary
            )
            Spacer(Modifier.height(2.dp))
            // onDismiss runs before onPhotoGallery so the sheet is already closing when the picker
            // opens; the other four cards follow the same order.
            SecureCard(
                icon = Icons.Outlined.Image,
                title = "Photo from gallery",
                subtitle = "Choose a JPG, PNG, WEBP or GIF image",
                onClick = {
                    onDismiss()
                    onPhotoGallery()
                }
            )
            SecureCard(
                icon = Icons.Outlined.CameraAlt,
                title = "Take photo",
                subtitle = "Use the device camera and send the result",
                onClick = {
                    onDismiss()
                    onPhotoCamera()
                }
            )
            SecureCard(
                icon = Icons.Outlined.VideoLibrary,
                title = "Video from gallery",
                subtitle = "Choose an MP4, WebM, 3GP or QuickTime video",
                onClick = {
                    onDismiss()
                    onVideoGallery()
                }
            )
            SecureCard(
                icon = Icons.Outlined.Videocam,
                title = "Record video",
                subtitle = "Record a video with the device camera",
                onClick = {
                    onDismiss()
                    onVideoCamera()
                }
            )
            SecureCard(
                icon = Icons.Outlined.Description,
                title = "Any file",
                subtitle = "Documents, archives, audio and other formats up to 50 MB",
                onClick = {
                    onDismiss()
                    onDocument()
                }
            )
            // Cancel only closes the sheet and starts no source.
            TextButton(onDismiss, Modifier.fillMaxWidth()) { Text("Cancel") }
            Spacer(Modifier.height(12.dp))
        }
    }
}
