/*
 * Builds the chat input row: an attachment button, a text field of up to four lines, and a
 * trailing control that is either the voice gesture mic or a send button. Text is owned by the
 * caller through text and onTextChange, and canSend gates both the IME Send action and the
 * trailing button. The field's focus is mirrored into fieldIsFocused, and an effect keyed on that
 * flag and on sending re-requests focus and opens the soft keyboard. While sending is true every
 * control is disabled.
 */
package com.lanmenix.app.ui.screens.chat

import android.content.Context
import android.view.inputmethod.InputMethodManager
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.focus.onFocusChanged
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalSoftwareKeyboardController
import androidx.compose.ui.platform.LocalView
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.ui.screens.e2ee.RecordedVoice
import com.lanmenix.app.ui.screens.e2ee.VoiceGestureMic
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixSurface
import com.lanmenix.app.ui.theme.LanmenixTextSecondary
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

@Composable
fun MessageComposer(
    text: String,
    onTextChange: (String) -> Unit,
    onSend: () -> Unit,
    onAttachmentRequested: () -> Unit,
    onVoiceMessageRequested: () -> Unit,
    onVoiceRecorded: ((RecordedVoice) -> Unit)? = null,
    onVoiceError: (String) -> Unit = {},
    sending: Boolean = false,
) {
    val language = LocalLanguage.current
    val focusRequester = remember { FocusRequester() }
    val keyboardController = LocalSoftwareKeyboardController.current
    val context = LocalContext.current
    val view = LocalView.current
    val scope = rememberCoroutineScope()
    // Set only by the field's onFocusChanged callback; it feeds the effect below, which runs again
    // each time this flag or sending changes.
    var fieldIsFocused by remember { mutableStateOf(false) }
    // Whitespace-only text counts as empty, so "  " gives false, while "hi" gives true unless a
    // send is in progress.
    val canSend = text.isNotBlank() && !sending

    // Runs only while the field holds focus and no send is in progress, so when sending returns to
    // false with focus still held, focus and the keyboard are requested again.
    LaunchedEffect(fieldIsFocused, sending) {
        if (fieldIsFocused && !sending) {
            focusRequester.requestFocus()
            // Posting defers the InputMethodManager call to the view's message queue, after the
            // focus request on the line above.
            view.post {
                val imm = context.getSystemService(Context.INPUT_METHOD_SERVICE) as? InputMethodManager
                imm?.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT)
            }
            // This uses the composition's scope, not the effect's, so these retries are not
            // cancelled when fieldIsFocused or sending changes. Show is attempted again at about
            // 180 ms and 360 ms.
            scope.launch {
                delay(180)
                keyboardController?.show()
                delay(180)
                keyboardController?.show()
            }
        }
    }

    // imePadding keeps the row above the soft keyboard while it is open.
    Surface(
        modifier = Modifier.imePadding(),
        color = LanmenixSurface,
    ) {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.Top,
        ) {
            IconButton(
                onClick = onAttachmentRequested,
                enabled = !sending,
            ) {
                attachmentIconContent(language)
            }

            OutlinedTextField(
                value = text,
                onValueChange = onTextChange,
                modifier = Modifier
                    .weight(1f)
                    .focusRequester(focusRequester)
                    .onFocusChanged { fieldIsFocused = it.isFocused },
                enabled = !sending,
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text, imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { if (canSend) onSend() }),
                singleLine = false,
                maxLines = 4,
                placeholder = { placeholderContent(language) },
                colors = OutlinedTextFieldDefaults.colors(
                    focusedTextColor = Color.White,
                    unfocusedTextColor = Color.White,
                    disabledTextColor = LanmenixTextSecondary,
                    cursorColor = LanmenixBlue,
                    focusedBorderColor = LanmenixBlue,
                    unfocusedBorderColor = MaterialTheme.colorScheme.outline,
                ),
            )

            // The mic replaces the send button only when the text is blank and a recording
            // callback was supplied.
            if (text.isBlank() && onVoiceRecorded != null) {
                VoiceGestureMic(
                    onRecorded = onVoiceRecorded,
                    onError = onVoiceError,
                    enabled = !sending,
                )
            } else {
                IconButton(
                    onClick = { if (canSend) onSend() else if (!sending) onVoiceMessageRequested() },
                    enabled = !sending,
                ) {
                    sendIconContent(text, language)
                }
            }
        }
    }
}
