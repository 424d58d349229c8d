/*
 * Registers the activity-result launchers for picking or capturing a chat attachment and, while
 * the show flag is true, draws the picker sheet whose options start them. Gallery and document
 * picks hand their Uri straight to stage with no file to delete. Camera captures first write into
 * a cache file created just before launch. Their result callback then either stages that file's
 * shared Uri together with the file, or deletes the file when nothing was captured. The file and
 * Uri are kept in remembered state because the callback runs later and must find the same file.
 */
package com.lanmenix.app.ui.screens.chat

import android.app.Activity
import android.net.Uri
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.platform.LocalContext
import com.lanmenix.app.data.files.AttachmentOrigin
import java.io.File
import kotlinx.coroutines.launch

/**
 * The gallery, camera and document launchers of a chat screen and, while [show] holds, the picker
 * sheet that starts them. Each picked or captured file goes to [stage] with its origin and, for a
 * capture, the file to delete once staged.
 */
@Composable
internal fun AttachmentPickers(show: MutableState<Boolean>, stage: (Uri?, AttachmentOrigin, File?) -> Unit) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Filled in by the video launch path before the recorder starts, and read back when its result
    // arrives.
    val videoCaptureUri = remember { mutableStateOf<Uri?>(null) }
    val videoCaptureFile = remember { mutableStateOf<File?>(null) }
    val photoCaptureFile = remember { mutableStateOf<File?>(null) }
    val documents = rememberLauncherForActivityResult(ActivityResultContracts.OpenDocument()) { stage(it, AttachmentOrigin.Document, null) }
    val photoGallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { stage(it, AttachmentOrigin.PhotoGallery, null) }
    val videoGallery = rememberLauncherForActivityResult(ActivityResultContracts.GetContent()) { stage(it, AttachmentOrigin.VideoGallery, null) }
    val photoCamera = rememberLauncherForActivityResult(ActivityResultContracts.TakePicture()) { taken ->
        val file = photoCaptureFile.value
        // TakePicture reports only a success flag, so the Uri is rebuilt from the remembered file.
        // On cancel or failure the unused capture file is removed.
        if (taken && file != null) stage(sharedUri(context, file), AttachmentOrigin.PhotoCamera, file) else file?.delete()
    }
    val videoCamera = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            // On RESULT_OK the Uri and file recorded at launch are passed on, so the receiver can
            // delete the file once its copy is staged. Any other result code deletes the file.
            stage(videoCaptureUri.value, AttachmentOrigin.VideoCamera, videoCaptureFile.value)
        } else {
            videoCaptureFile.value?.delete()
        }
    }
    if (show.value) {
        AttachmentPickerSheet(
            onDismiss = { show.value = false },
            onPhotoGallery = { photoGallery.launch("image/*") },
            onPhotoCamera = {
                val file = captureFile(context, ".jpg")
                photoCaptureFile.value = file
                photoCamera.launch(sharedUri(context, file))
            },
            onVideoGallery = { scope.launch { launchVideoGalleryDelayed(videoGallery) } },
            onVideoCamera = { scope.launch { launchVideoCameraDelayed(context, videoCamera, videoCaptureUri, videoCaptureFile) } },
            onDocument = { scope.launch { launchDocumentPickerDelayed(documents) } },
        )
    }
}
