/*
 * Shows one DemoViewerState full screen: a top bar with a close button and the state's title, then
 * either a fitted bitmap on a dark background or a VideoView that plays a file. The class holds
 * the state and a dismiss callback and is called like a composable through invoke. For video,
 * AndroidView's factory creates the platform VideoView once and records the loaded path in its
 * tag. The update block checks that tag, so recompositions with the same file leave playback
 * alone.
 */
package com.lanmenix.app.ui.screens.chat

import android.widget.MediaController
import android.widget.VideoView
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import com.lanmenix.app.ui.theme.LanmenixBlack

/**
 * The state is a val, so showing a different item needs a new instance built with the new state.
 */
internal class DemoFullScreenViewerContent(
    private val state: DemoViewerState,
    private val onDismiss: () -> Unit
) {
    @Composable
    operator fun invoke() {
        // statusBarsPadding keeps the close button and title below the system status bar.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding(),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.Start
        ) {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(8.dp),
                verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.Start
            ) {
                // Closing is left entirely to onDismiss; this class clears no state itself.
                IconButton(onClick = onDismiss) {
                    Icon(Icons.Default.Close, contentDescription = "Close viewer", tint = Color.White)
                }
                // weight(1f) gives the title the row width left after the button, and long titles
                // are cut to one line with an ellipsis.
                Text(
                    text = state.title,
                    color = Color.White,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f),
                    style = MaterialTheme.typography.titleMedium
                )
            }

            // Binding state to current lets the smart cast expose bitmap or file in each branch,
            // and the sealed interface lets the when cover both cases without an else.
            when (val current = state) {
                is DemoViewerState.ImageViewer -> {
                    Box(
                        modifier = Modifier
                            .fillMaxSize()
                            .background(LanmenixBlack),
                        contentAlignment = Alignment.Center
                    ) {
                        // ContentScale.Fit scales the whole bitmap inside the padded box with its
                        // aspect ratio kept, so spare space shows the LanmenixBlack background and
                        // nothing is cropped.
                        Image(
                            bitmap = current.bitmap.asImageBitmap(),
                            contentDescription = current.title,
                            modifier = Modifier
                                .fillMaxSize()
                                .padding(8.dp),
                            contentScale = ContentScale.Fit
                        )
                    }
                }

                is DemoViewerState.VideoViewer -> {
                    AndroidView(
                        factory = { viewContext ->
                            VideoView(viewContext).apply {
                                // The MediaController anchored to this VideoView supplies the
                                // on-screen playback controls.
                                val controller = MediaController(viewContext)
                                controller.setAnchorView(this)
                                setMediaController(controller)
                                // Setting the tag before loading means the first update call sees
                                // this path as already loaded and does not reload it.
                                tag = current.file.absolutePath
                                setVideoPath(current.file.absolutePath)
                                // Playback starts only once the player is prepared, and looping is
                                // off, so the video stops at its end.
                                setOnPreparedListener {
                                    it.isLooping = false
                                    start()
                                }
                            }
                        },
                        modifier = Modifier
                            .fillMaxSize()
                            .background(Color.Black),
                        update = { view ->
                            // The tag holds the loaded path, so the video is only reloaded when the file changes
                            if (view.tag != current.file.absolutePath) {
                                // The tag is changed first, so later updates with this same file
                                // skip the reload.
                                view.tag = current.file.absolutePath
                                view.setVideoPath(current.file.absolutePath)
                                view.start()
                            }
                        }
                    )
                }
            }
        }
    }
}
