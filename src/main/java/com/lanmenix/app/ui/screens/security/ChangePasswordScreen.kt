/*
 * Collects the current and the new password and submits both to the security repository. The
 * button works only when neither field is empty and no request is running. A press clears the old
 * error, sets saving and calls changePassword. A response with status success calls onSuccess; any
 * other status, or a thrown error, leaves the fields as typed and shows a message below the
 * button.
 */
package com.lanmenix.app.ui.screens.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.repository.SecurityRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.components.PrimaryBlueButton
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixDanger
import kotlinx.coroutines.launch

/** The current and the new password; the server's message on a refusal, onSuccess once it is changed. */
@Composable
fun ChangePasswordScreen(baseUrl: String, onSuccess: () -> Unit) {
    val context = LocalContext.current
    // The storage and the repository are remembered, so one instance serves every press.
    val repo = remember { SecurityRepository(SecureTokenStorage(context)) }
    val scope = rememberCoroutineScope()
    // tr picks one of the three texts given for each label, according to the current language.
    val language = LocalLanguage.current
    var current by remember { mutableStateOf("") }
    var next by remember { mutableStateOf("") }
    var saving by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }

    Column(
        modifier = Modifier.fillMaxSize().background(LanmenixBlack).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        SectionHeader(
            tr(language, "Change password", "Сменить пароль", "Parolni o‘zgartirish"),
            tr(language, "Enter your current password and the new one.", "Введите текущий и новый пароль.", "Joriy va yangi parolni kiriting."),
        )
        OutlinedTextField(
            value = current,
            onValueChange = { current = it },
            label = { Text(tr(language, "Current password", "Текущий пароль", "Joriy parol")) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        OutlinedTextField(
            value = next,
            onValueChange = { next = it },
            label = { Text(tr(language, "New password", "Новый пароль", "Yangi parol")) },
            visualTransformation = PasswordVisualTransformation(),
            singleLine = true,
            modifier = Modifier.fillMaxWidth(),
        )
        PrimaryBlueButton(
            text = tr(language, "Change password", "Сменить пароль", "Parolni o‘zgartirish"),
            enabled = !saving && current.isNotEmpty() && next.isNotEmpty(),
            onClick = {
                scope.launch {
                    saving = true
                    error = null
                    // There are two failure paths. Either the server answers with a status other
                    // than success and its message is shown, or the call throws and the
                    // exception's message is shown. Both fall back to the same fixed text.
                    runCatching { repo.changePassword(baseUrl, current, next) }
                        .onSuccess { if (it.status == "success") onSuccess() else error = it.message ?: "Unable to change password" }
                        .onFailure { error = it.message ?: "Unable to change password" }
                    // Reset after either outcome, so the button is enabled again for another try.
                    saving = false
                }
            },
        )
        error?.let { Text(it, color = LanmenixDanger) }
    }
}
