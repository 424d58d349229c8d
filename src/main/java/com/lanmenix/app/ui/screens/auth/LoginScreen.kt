package com.lanmenix.app.ui.screens.auth

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.fadeIn
import androidx.compose.animation.slideInVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.EnhancedEncryption
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material.icons.outlined.Workspaces
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.commercial.AnimatedEnterpriseBackground
import com.lanmenix.app.ui.commercial.EnterpriseLoadingOverlay
import com.lanmenix.app.ui.commercial.EnterprisePanel
import com.lanmenix.app.ui.commercial.enterpriseCyan
import com.lanmenix.app.ui.commercial.enterpriseMuted
import com.lanmenix.app.ui.commercial.enterpriseText
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    network: NetworkDto,
    onLoginSuccess: () -> Unit,
    onChangeNetwork: () -> Unit
) {
    val ctx = LocalContext.current
    val lang = LocalLanguage.current
    // Remembered so recomposition reuses the same storage, and both repositories below share this
    // one instance.
    val storage = remember { SecureTokenStorage(ctx) }
    val auth = remember { AuthRepository(storage) }
    val e2ee = remember { E2eeRepository(ctx, storage) }
    val scope = rememberCoroutineScope()
    // Keyed on networkId, so choosing another network clears the typed credentials, while
    // visibility, loading and error below keep their values.
    var username by remember(network.networkId) { mutableStateOf("") }
    var password by remember(network.networkId) { mutableStateOf("") }
    var visible by remember { mutableStateOf(false) }
    var loading by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    val glow = rememberInfiniteTransition(label = "loginGlow")
    // Alpha runs from 0.75 to 1 over 1800 ms and back again, a 3600 ms full cycle that keeps the
    // address text pulsing.
    val glowAlpha by glow.animateFloat(
        initialValue = 0.75f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(tween(1800), RepeatMode.Reverse),
        label = "glow"
    )

    Box(Modifier.fillMaxSize()) {
        AnimatedEnterpriseBackground(Modifier.fillMaxSize())
        Column(
            Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(20.dp),
            verticalArrangement = Arrangement.Top,
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
                IconButton(onClick = onChangeNetwork) { Icon(Icons.Outlined.ArrowBack, contentDescription = null) }
            }
            Spacer(Modifier.height(22.dp))
            Text(network.networkName, color = enterpriseText, style = MaterialTheme.typography.headlineMedium)
            Text(network.serverUrl.removePrefix("https://"), color = enterpriseCyan.copy(alpha = glowAlpha))
            Spacer(Modifier.height(26.dp))
            // The panel slides in from a quarter of its own height below its final place, fading
            // in over the same 550 ms.
            AnimatedVisibility(true, enter = fadeIn(tween(550)) + slideInVertically(tween(550)) { it / 4 }) {
                EnterprisePanel(Modifier.fillMaxWidth()) {
                    Column(Modifier.fillMaxWidth()) {
                        Row(verticalAlignment = Alignment.CenterVertically) {
                            Icon(Icons.Outlined.Workspaces, contentDescription = null, tint = enterpriseCyan)
                            Spacer(Modifier.width(10.dp))
                            Text(tr(lang, "Secure sign-in", "Защищённый вход", "Himoyalangan kirish"), color = enterpriseText, style = MaterialTheme.typography.titleMedium)
                        }
                        Spacer(Modifier.height(14.dp))
                        OutlinedTextField(
                            value = username,
                            onValueChange = { username = it },
                            label = { Text(tr(lang, "Employee / registration login", "Логин сотрудника / регистрации", "Xodim / ro‘yxatdan o‘tish login")) },
                            singleLine = true,
                            modifier = Modifier.fillMaxWidth()
                        )
                        Spacer(Modifier.height(12.dp))
                        OutlinedTextField(
                            value = password,
                            onValueChange = { password = it },
                            label = { Text(tr(lang, "Password", "Пароль", "Parol")) },
                            singleLine = true,
                            visualTransformation = if (visible) VisualTransformation.None else PasswordVisualTransformation(),
                            trailingIcon = {
                                IconButton(onClick = { visible = !visible }) {
                                    Icon(if (visible) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, contentDescription = null)
                                }
                            },
                            modifier = Modifier.fillMaxWidth()
                        )
                        // The error is cleared at the start of every attempt, so only the latest
                        // failure is shown.
                        error?.let {
                            Spacer(Modifier.height(10.dp))
                            Text(it, color = MaterialTheme.colorScheme.error)
                        }
                        Spacer(Modifier.height(20.dp))
                        // Disabled while loading so a second tap cannot start a parallel login;
                        // isNotBlank keeps whitespace-only input from submitting.
                        Button(
                            enabled = username.isNotBlank() && password.isNotBlank() && !loading,
                            modifier = Modifier.fillMaxWidth().height(52.dp),
                            onClick = {
                                loading = true
                                error = null
                                scope.launch {
                                    // Only the username is trimmed; the password is sent exactly
                                    // as typed, so leading or trailing spaces are part of it.
                                    runCatching { auth.login(network.serverUrl, username.trim(), password, network) }
                                        .onSuccess { session ->
                                            e2ee.registerKeys(session.serverUrl, session.accessToken)
                                            // Navigation happens only after key registration has
                                            // returned, so the next screen is not shown before
                                            // keys are registered.
                                            onLoginSuccess()
                                        }
                                        .onFailure {
                                            // The exception's own message takes priority; the
                                            // localized fallback is used only when it carries
                                            // none.
                                            error = it.message ?: tr(lang, "Sign-in failed", "Ошибка входа", "Kirishda xatolik")
                                        }
                                    // Runs after the failure path too, re-enabling the button and
                                    // hiding the overlay.
                                    loading = false
                                }
                            }
                        ) {
                            // The button keeps a short placeholder while a request runs, so its
                            // label does not change size with the language.
                            Text(if (loading) "…" else tr(lang, "Authenticate", "Аутентификация", "Avtorizatsiya"))
                        }
                    }
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Outlined.EnhancedEncryption, contentDescription = null, tint = enterpriseCyan)
                Spacer(Modifier.width(8.dp))
                Text("X3DH · Double Ratchet · AES-256-GCM", color = enterpriseMuted, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Declared after the Column inside the Box, so it draws on top of the form while loading
        // is true.
        EnterpriseLoadingOverlay(
            visible = loading,
            title = tr(lang, "Opening secure workspace", "Открывается защищённая среда", "Himoyalangan muhit ochilmoqda"),
            subtitle = tr(lang, "Registering device keys and synchronizing policies…", "Регистрируются ключи устройства и синхронизируются политики…", "Qurilma kalitlari va siyosatlar sinxronlanmoqda…")
        )
    }
}
