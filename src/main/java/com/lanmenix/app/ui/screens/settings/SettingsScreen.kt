/*
 * Renders the settings screen as a scrolling column of cards, each either opening a dialog here or
 * handing off to a callback from the caller. Three remembered flags decide which of the theme,
 * language and logout dialogs is shown. A card sets its flag, and the dialog clears it on dismiss
 * or after a choice. Theme and language choices go to ThemeControl.set and LanguageControl.set,
 * and the card subtitles read the current values back from ThemeControl.state and LocalLanguage.
 * Logout is reached only through the confirming dialog, which calls onLogout.
 */
package com.lanmenix.app.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.Logout
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.Palette
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.lanmenix.app.R
import com.lanmenix.app.i18n.AppLanguage
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.LanguageControl
import com.lanmenix.app.i18n.localizedString
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.theme.AppTheme
import com.lanmenix.app.ui.theme.ThemeControl
import com.lanmenix.app.ui.theme.LanmenixDanger

@Composable
fun SettingsScreen(onBack: () -> Unit, onOpenNotifications: () -> Unit, onOpenSecurity: () -> Unit, onOpenChangePassword: () -> Unit, onLogout: () -> Unit) {
    // Each flag is held with remember, so it survives recomposition but starts false again if this
    // composable leaves the composition.
    var languageDialog by remember { mutableStateOf(false) }
    var themeDialog by remember { mutableStateOf(false) }
var logoutDialog by remember { mutableStateOf(false) }
        // The background is applied before verticalScroll so it fills the visible area. The status
        // bar inset and the 20dp padding sit inside the scroll and move with the content.
        Column(Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background).verticalScroll(rememberScrollState()).statusBarsPadding().padding(20.dp), verticalArrangement = Arrangement.spacedBy(14.dp)) {
        IconButton(onClick = onBack) { Icon(Icons.Outlined.ArrowBack, null) }
        SectionHeader(localizedString(R.string.settings), localizedString(R.string.settings_subtitle))
        // The subtitle maps ThemeControl.state to its label with the same three-way when used in
        // the theme dialog, so both must change together if AppTheme gains an entry.
        SecureCard(icon = Icons.Outlined.Palette, title = localizedString(R.string.theme), subtitle = when(ThemeControl.state){AppTheme.SYSTEM->localizedString(R.string.theme_system);AppTheme.DARK->localizedString(R.string.theme_dark);AppTheme.LIGHT->localizedString(R.string.theme_light)}, onClick={themeDialog=true})
        // The subtitle comes from LocalLanguage, so it shows the language title as provided by the
        // composition rather than a string resource.
        SecureCard(icon = Icons.Outlined.Language, title = localizedString(R.string.language), subtitle = LocalLanguage.current.title, onClick={languageDialog=true})
        SecureCard(icon = Icons.Outlined.Notifications, title = localizedString(R.string.notifications), subtitle = localizedString(R.string.notifications_subtitle), onClick = onOpenNotifications)
        SecureCard(icon = Icons.Outlined.Key, title = localizedString(R.string.change_password), subtitle = "", onClick = onOpenChangePassword)
        SecureCard(icon = Icons.Outlined.Security, title = localizedString(R.string.security_center), subtitle = "", onClick = onOpenSecurity)
        // No onClick is passed here, so this card takes whatever default SecureCard declares.
        SecureCard(icon = Icons.Outlined.VerifiedUser, title = localizedString(R.string.two_factor_auth), subtitle = localizedString(R.string.two_factor_coming))
        // The danger tint is LanmenixDanger at 65% alpha. Tapping only opens the confirmation
        // dialog and does not log out.
        SecureCard(icon = Icons.Outlined.Logout, title = localizedString(R.string.logout), subtitle = "", danger = LanmenixDanger.copy(alpha=.65f), onClick={logoutDialog=true})
    }
        // The dialogs sit after the Column so they are composed over it. The empty confirmButton
        // leaves selection to the per-entry TextButtons, and each one applies its language and
        // closes the dialog in one tap.
        if(languageDialog) AlertDialog(onDismissRequest={languageDialog=false},title={Text(localizedString(R.string.language))},text={Column{AppLanguage.entries.forEach{TextButton(onClick={LanguageControl.set(it);languageDialog=false}){Text(it.title)}}}},confirmButton={}, )
        // Lists every AppTheme entry. Choosing one calls ThemeControl.set, and the theme card
        // above reads that value back from ThemeControl.state.
        if(themeDialog) AlertDialog(onDismissRequest={themeDialog=false},title={Text(localizedString(R.string.theme))},text={Column{AppTheme.entries.forEach{TextButton(onClick={ThemeControl.set(it);themeDialog=false}){Text(when(it){AppTheme.SYSTEM->localizedString(R.string.theme_system);AppTheme.DARK->localizedString(R.string.theme_dark);AppTheme.LIGHT->localizedString(R.string.theme_light)})}}}},confirmButton={}, )
        // Confirm calls onLogout directly, while Cancel and an outside dismiss both only clear the
        // flag.
        if(logoutDialog) AlertDialog(onDismissRequest={logoutDialog=false},title={Text(localizedString(R.string.confirm_logout_title))},confirmButton={TextButton(onClick=onLogout){Text(localizedString(R.string.logout))}},dismissButton={TextButton(onClick={logoutDialog=false}){Text(localizedString(R.string.cancel))}})
}
