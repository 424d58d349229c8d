/*
 * Renders the sign-in screen for one chosen network and holds all of its form state. The storage,
 * auth and E2EE repositories are built once and handed, along with the state holders, to
 * LoginScreenColumnContent, which draws the form. The header shows the network's name and host,
 * with the host tinted by a pulsing animation. The form's `loading` flag is read back here to show
 * a full-screen overlay while sign-in runs.
 */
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
import com.lanmenix.app.ui.commercial.EnterpriseCyan
import com.lanmenix.app.ui.commercial.EnterpriseMuted
import com.lanmenix.app.ui.commercial.EnterpriseText
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    network: NetworkDto,
    onLoginSuccess: () -> Unit,
    onChangeNetwork: () -> Unit
) {
    val ctx = LocalContext.current
    val lang = LocalLanguage.current
    // `remember` has no key, so these three objects are built on first composition and reused
    // across recompositions. `auth` and `e2ee` share this one `storage` instance.
    val storage = remember { SecureTokenStorage(ctx) }
    val auth = remember { AuthRepository(storage) }
    val e2ee = remember { E2eeRepository(ctx, storage) }
    val scope = rememberCoroutineScope()
    // Keyed on `networkId`, so switching to another network starts the username and password over
    // as empty strings. `visible`, `loading` and `error` below have no key and keep their values
    // across such a switch.
    val username = remember(network.networkId) { mutableStateOf("") }
    val password = remember(network.networkId) { mutableStateOf("") }
    val visible = remember { mutableStateOf(false) }
    val loading = remember { mutableStateOf(false) }
    val error = remember { mutableStateOf<String?>(null) }
    // The alpha runs from 0.75 to 1 over 1800 ms, then back again, without end. It only tints the
    // server URL line.
    val glow = rememberInfiniteTransition(label = "loginGlow")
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
                // Leaving the screen is left to the caller through `onChangeNetwork`; nothing here
                // is cleared first.
                IconButton(onClick = onChangeNetwork) { Icon(Icons.Outlined.ArrowBack, contentDescription = null) }
            }
            Spacer(Modifier.height(22.dp))
            Text(network.networkName, color = EnterpriseText, style = MaterialTheme.typography.headlineMedium)
            Text(network.serverUrl.removePrefix("https://"), color = EnterpriseCyan.copy(alpha = glowAlpha))
            Spacer(Modifier.height(26.dp))
            // Visibility is the constant `true`, so the enter animation plays once when the panel
            // first composes. The slide starts a quarter of the panel's height lower; a 400 px
            // panel starts 100 px down and rises over 550 ms.
            AnimatedVisibility(true, enter = fadeIn(tween(550)) + slideInVertically(tween(550)) { it / 4 }) {
                EnterprisePanel(Modifier.fillMaxWidth()) {
                    // `LoginScreenColumnContent` returns a function that is then called on the
                    // panel's content receiver. The `MutableState` holders themselves are passed,
                    // not their values, so the form can write `loading` and `error` that this
                    // screen reads. For example, the form sets `loading`, and that turns on the
                    // overlay below.
                    LoginScreenColumnContent(username, password, scope, auth, network, storage, e2ee, onLoginSuccess, lang, error, visible, loading)(this)
                }
            }
            Spacer(Modifier.height(18.dp))
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
                Icon(Icons.Outlined.EnhancedEncryption, contentDescription = null, tint = EnterpriseCyan)
                Spacer(Modifier.width(8.dp))
                Text("X3DH · Double Ratchet · AES-256-GCM", color = EnterpriseMuted, style = MaterialTheme.typography.labelMedium)
            }
        }
        // Placed after the Column inside the Box, so the overlay draws on top of the whole screen.
        // It shows whenever `loading.value` is true. `tr` picks the English, Russian or Uzbek text
        // by `lang`.
        EnterpriseLoadingOverlay(
            visible = loading.value,
            title = tr(lang, "Opening secure workspace", "Открывается защищённая среда", "Himoyalangan muhit ochilmoqda"),
            subtitle = tr(lang, "Registering device keys and synchronizing policies…", "Регистрируются ключи устройства и синхронизируются политики…", "Qurilma kalitlari va siyosatlar sinxronlanmoqda…")
        )
    }
}
