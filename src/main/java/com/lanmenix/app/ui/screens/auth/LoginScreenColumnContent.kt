/*
 * Draws the enterprise sign-in form in Compose and runs the sign-in request when the user submits
 * it. LoginScreenColumnContent does not own its state. The caller passes in holders for the
 * username, password, error, password visibility and loading, and the UI redraws from them. Typing
 * into either field updates that field and clears the error. The button starts submitLogin on the
 * given scope. That call turns loading on and calls AuthRepository.login. On success it saves the
 * user, calls e2eeRepository.provision and then onLoginSuccess. On failure it writes an error
 * message. The private composables at the end supply the field labels, the button text and the
 * show/hide password toggle.
 */
package com.lanmenix.app.ui.screens.auth

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Lock
import androidx.compose.material.icons.outlined.Person
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material.icons.outlined.Visibility
import androidx.compose.material.icons.outlined.VisibilityOff
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.i18n.AppLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.commercial.EnterpriseBlue
import com.lanmenix.app.ui.commercial.EnterpriseCyan
import com.lanmenix.app.ui.commercial.EnterpriseMuted
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Body of the enterprise login panel: header, credential fields, error line and sign-in button. */
class LoginScreenColumnContent(
    private val usernameState: MutableState<String>,
    private val passwordState: MutableState<String>,
    private val scope: CoroutineScope,
    private val repository: AuthRepository,
    private val network: NetworkDto,
    private val storage: SecureTokenStorage,
    private val e2eeRepository: E2eeRepository,
    private val onLoginSuccess: () -> Unit,
    private val language: AppLanguage,
    private val errorState: MutableState<String?>,
    private val visibleState: MutableState<Boolean>,
    private val loadingState: MutableState<Boolean>,
) {
    /**
     * Lets the object be called like a composable function. It has no layout root of its own, so
     * the header row, fields, error line and button are placed straight into the enclosing layout,
     * in the order they appear here.
     */
    @Composable
    operator fun invoke(
        columnScope: ColumnScope,
    ) {
        Row(
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.Start
        ) {
            // The icon is only decorative. Its contentDescription is null, so accessibility
            // services skip it, and the title text beside it carries the meaning.
            Icon(
                imageVector = Icons.Outlined.VerifiedUser,
                contentDescription = null,
                modifier = Modifier.size(42.dp),
                tint = EnterpriseCyan
            )
            Spacer(Modifier.width(14.dp))
            Column(verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
                // Like every string on this form, the title is given in English, Russian and Uzbek
                // and is chosen through tr with language.
                Text(
                    tr(language, "Enterprise sign in", "Корпоративный вход", "Korporativ kirish"),
                    style = MaterialTheme.typography.titleLarge
                )
                Text(
                    tr(
                        language,
                        "Protected by TLS and endpoint E2EE",
                        "Защищено TLS и оконечным E2EE",
                        "TLS va qurilmadagi E2EE bilan himoyalangan"
                    ),
                    color = EnterpriseMuted
                )
            }
        }
        Spacer(Modifier.height(24.dp))
        // The change handler is remembered with usernameState as its key. It is rebuilt only if a
        // different holder is passed in, not on each keystroke.
        OutlinedTextField(
            value = usernameState.value,
            onValueChange = remember(usernameState) {
                { value: String ->
                    usernameState.value = value
                    // Clearing the error on each edit makes the error line below disappear as soon
                    // as the user changes either field.
                    errorState.value = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { UsernameLabel(language) },
            leadingIcon = { Icon(Icons.Outlined.Person, contentDescription = null) },
            singleLine = true,
        )
        Spacer(Modifier.height(14.dp))
        // Masking depends on visibleState. When it is false, each character is drawn as the bullet
        // character while passwordState keeps the real text. When it is true, the text is shown as
        // typed.
        OutlinedTextField(
            value = passwordState.value,
            onValueChange = remember(passwordState) {
                { value: String ->
                    passwordState.value = value
                    errorState.value = null
                }
            },
            modifier = Modifier.fillMaxWidth(),
            label = { PasswordLabel(language) },
            leadingIcon = { Icon(Icons.Outlined.Lock, contentDescription = null) },
            trailingIcon = { PasswordVisibilityToggle(visibleState) },
            visualTransformation = (if (visibleState.value) VisualTransformation.None
            else PasswordVisualTransformation(
                mask = Typography.bullet)),
            singleLine = true,
        )
        // The spacer and the text are both drawn only while errorState is non-null. When an error
        // appears, the button moves down by 12 dp plus the height of the text.
        errorState.value?.let { error ->
            Spacer(Modifier.height(12.dp))
            Text(error, color = MaterialTheme.colorScheme.error)
        }
        Spacer(Modifier.height(20.dp))
        // The click lambda is rebuilt only when a listed key changes. The state holders are read
        // inside it, so submitLogin gets the field values as they are at click time.
        Button(
            onClick = remember(
                scope,
                repository,
                network,
                usernameState,
                passwordState,
                storage,
                e2eeRepository,
                onLoginSuccess,
                language
            ) {
                {
                    // Each click starts a new coroutine for submitLogin. The only guard against a
                    // second submit is the enabled check below, which is false while loadingState
                    // is true.
                    scope.launch {
                        // The state holders are passed rather than their values. This lets
                        // submitLogin read the username and password when it runs and write
                        // loading and error back for the form to show.
                        submitLogin(
                            repository,
                            network,
                            storage,
                            e2eeRepository,
                            onLoginSuccess,
                            language,
                            loadingState,
                            errorState,
                            usernameState,
                            passwordState,
                        )
                    }
                    // Ends the lambda with Unit, so its result is Unit and not the Job that launch
                    // returns.
                    Unit
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = usernameState.value.isNotBlank() && passwordState.value.isNotBlank() && !loadingState.value,
            colors = ButtonDefaults.buttonColors(containerColor = EnterpriseBlue),
        ) { SignInButtonContent(language) }
    }
}

/**
 * One sign-in attempt: the user that sign-in returns is stored, then this device's E2EE keys are
 * registered, then [onLoginSuccess] runs.
 */
internal suspend fun submitLogin(
    repository: AuthRepository,
    network: NetworkDto,
    storage: SecureTokenStorage,
    e2eeRepository: E2eeRepository,
    onLoginSuccess: () -> Unit,
    language: AppLanguage,
    loadingState: MutableState<Boolean>,
    errorState: MutableState<String?>,
    usernameState: MutableState<String>,
    passwordState: MutableState<String>,
) {
    // Loading is set before anything suspends, so the button's enabled expression becomes false on
    // the next recomposition while login is in progress.
    loadingState.value = true
    errorState.value = null
    // Only the username is trimmed; the password is sent exactly as typed. A whitespace-only
    // password never gets this far, because the button stays disabled when it is blank. Only the
    // login call is inside runCatching. The onSuccess steps run after it, outside that catch.
    runCatching { repository.login(network.serverUrl, usernameState.value.trim(), passwordState.value) }
        .onSuccess { user ->
            storage.saveUser(user)
            // Provisioning starts only after saveUser returns, so the user is already stored by
            // then. onLoginSuccess runs only after both calls return.
            e2eeRepository.provision(network.serverUrl)
            onLoginSuccess()
        }
        .onFailure {
            // If the exception has a message, the user sees that message. If its message is null,
            // the user sees the localized "Sign-in failed" text instead.
            errorState.value = it.message ?: tr(language, "Sign-in failed", "Ошибка входа", "Kirishda xatolik")
        }
    // This line is reached after either branch. After a failure, the button becomes enabled again
    // as long as both fields are still non-blank.
    loadingState.value = false
}

@Composable
private fun UsernameLabel(language: AppLanguage) {
    // The username label is chosen from the three language variants, like the other strings on
    // this form.
    Text(tr(language, "Employee / registration login", "Логин сотрудника / регистрации", "Xodim / ro‘yxatdan o‘tish login"))
}

@Composable
private fun PasswordLabel(language: AppLanguage) {
    Text(tr(language, "Password", "Пароль", "Parol"))
}

@Composable
private fun PasswordVisibilityToggle(visibleState: MutableState<Boolean>) {
    // Each tap flips visibleState. This redraws the password field with or without the bullet
    // mask.
    IconButton(onClick = { visibleState.value = !visibleState.value }) {
        // The icon shows the action the next tap will take: VisibilityOff while the password is
        // shown, and Visibility while it is masked.
        Icon(if (visibleState.value) Icons.Outlined.VisibilityOff else Icons.Outlined.Visibility, contentDescription = null)
    }
}

@Composable
private fun SignInButtonContent(language: AppLanguage) {
    // This text is the button's only content, so its label changes with language just like the
    // field labels.
    Text(tr(language, "Authenticate", "Аутентификация", "Avtorizatsiya"))
}
