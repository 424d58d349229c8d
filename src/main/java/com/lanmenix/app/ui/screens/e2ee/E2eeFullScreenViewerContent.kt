package com.lanmenix.app.ui.screens.e2ee

import androidx.compose.runtime.Composable
import com.lanmenix.app.ui.screens.chat.DemoFullScreenViewerContent
import com.lanmenix.app.ui.screens.chat.DemoViewerState

/** The viewer's header and image or video, drawn by the chat screen's full-screen viewer. */
@Composable
internal fun E2eeFullScreenViewerContent(state: E2eeViewerState, onDismiss: () -> Unit) {
    val shown = when (state) {
        is E2eeViewerState.ImageViewer -> DemoViewerState.ImageViewer(state.title, state.bitmap)
        is E2eeViewerState.VideoViewer -> DemoViewerState.VideoViewer(state.title, state.file)
    }
    DemoFullScreenViewerContent(shown, onDismiss)()
}
