/*
 * Provides three chat-screen building blocks: a top bar, the reply banner above the composer and a
 * message edit dialog. None of them does any work itself. Every action goes out through the
 * callbacks the caller passes. Only the dialog holds state, the draft text it is editing.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Close
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import com.lanmenix.app.ui.theme.LanmenixSurface
import com.lanmenix.app.ui.theme.LanmenixTextPrimary
import com.lanmenix.app.ui.theme.LanmenixTextSecondary

/** A chat screen's top bar: back, the title over [subtitle], then the screen's own [actions]. */
@Composable
internal fun ChatTopBar(title: String, subtitle: String, onBack: () -> Unit, actions: @Composable RowScope.() -> Unit) {
    Surface(color = LanmenixSurface, contentColor = LanmenixTextPrimary) {
        // The status bar padding sits inside the Surface, so the surface color fills behind the
        // status bar while the buttons and text start below it.
        Row(Modifier.fillMaxWidth().statusBarsPadding().padding(4.dp), verticalAlignment = Alignment.CenterVertically) {
            IconButton(onBack) { Icon(Icons.AutoMirrored.Outlined.ArrowBack, contentDescription = "Back") }
            // The weighted column takes all width left after the back button and actions, so a
            // long title is cut with an ellipsis instead of pushing the actions off screen.
            Column(Modifier.weight(1f)) {
                Text(title, style = MaterialTheme.typography.titleMedium, maxLines = 1, overflow = TextOverflow.Ellipsis)
                // Unlike the title, the subtitle has no line limit and can wrap.
                Text(subtitle, color = LanmenixTextSecondary, style = MaterialTheme.typography.bodySmall)
            }
            actions()
        }
    }
}

/** The line above the composer naming the message a reply answers, with its cancel button. */
@Composable
internal fun ReplyBanner(text: String, onCancel: () -> Unit) {
    Row(Modifier.fillMaxWidth().padding(start = 16.dp), verticalAlignment = Alignment.CenterVertically) {
        // The weight keeps the cancel button visible however long the quoted text is.
        Text(text, Modifier.weight(1f), color = LanmenixTextSecondary, maxLines = 1, overflow = TextOverflow.Ellipsis)
        IconButton(onCancel) { Icon(Icons.Outlined.Close, contentDescription = "Cancel reply") }
    }
}

/** The edit dialog of the message [key], starting from [text]; Save hands the edited text to [onSave]. */
@Composable
internal fun EditMessageDialog(key: String, text: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    // The draft resets only when key changes. For example, a new text for the same key keeps the
    // user's edits.
    var updated by remember(key) { mutableStateOf(text) }
    // Save does not hide the dialog. It stays open until the caller stops composing it.
    AlertDialog(
        onDismissRequest = onDismiss,
        title = { Text("Edit message") },
        text = { OutlinedTextField(updated, { updated = it }) },
        confirmButton = { TextButton({ onSave(updated) }) { Text("Save") } },
        dismissButton = { TextButton(onDismiss) { Text("Cancel") } },
    )
}
