/*
 * Lets the user view and change notification preferences for the server at baseUrl. On entry, a
 * LaunchedEffect loads the stored preferences through NotificationRepository and copies them into
 * local Compose state. The switches and text fields edit that same state, and the save button
 * sends its current values back in a coroutine. Load and save both report their outcome through
 * the shared status text, so the line always shows the latest result.
 */
package com.lanmenix.app.ui.screens.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.repository.NotificationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.components.PrimaryBlueButton
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import kotlinx.coroutines.launch

@Composable
fun NotificationSettingsScreen(baseUrl: String, onBack: () -> Unit) {
    val context = LocalContext.current
    // remember keeps one storage and one repository for as long as this screen stays composed, so
    // recomposition does not build new instances.
    val storage = remember { SecureTokenStorage(context) }
    val repository = remember { NotificationRepository(context, storage) }
    val scope = rememberCoroutineScope()
    // These defaults show until the load finishes, and they stay in place if the load fails.
    var enabled by remember { mutableStateOf(true) }
    var quietEnabled by remember { mutableStateOf(false) }
    var quietStart by remember { mutableStateOf("22:00") }
    var quietEnd by remember { mutableStateOf("08:00") }
    var timezone by remember { mutableStateOf("Asia/Tashkent") }
    var saving by remember { mutableStateOf(false) }
    var status by remember { mutableStateOf<String?>(null) }

    // Keyed on baseUrl, so a new URL cancels the running load and starts a fresh one. A load that
    // finishes after the user has started editing overwrites those edits.
    LaunchedEffect(baseUrl) {
        runCatching { repository.getPreferences(baseUrl) }
            .onSuccess {
                enabled = it.notificationsEnabled
                quietEnabled = it.quietHoursEnabled
                // A null start or end from the server keeps the current value; for example, a null
                // quietHoursStart leaves "22:00". Timezone has no such fallback.
                quietStart = it.quietHoursStart ?: quietStart
                quietEnd = it.quietHoursEnd ?: quietEnd
                timezone = it.timezone
            }
            .onFailure { status = it.message ?: "Unable to load notification settings" }
    }

    Column(
        modifier = Modifier.fillMaxSize().background(LanmenixBlack).padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The back action uses the notifications icon with a null content description.
            IconButton(onClick = onBack) { Icon(Icons.Outlined.Notifications, null) }
            Spacer(Modifier.width(8.dp))
            SectionHeader("Notifications", "Realtime events, push delivery and quiet hours.")
        }

        SecureCard(
            icon = Icons.Outlined.Notifications,
            title = "Notifications enabled",
            subtitle = "New messages, mentions and invitations.",
            trailing = {
                Switch(checked = enabled, onCheckedChange = { enabled = it })
            }
        )

        SecureCard(
            icon = Icons.Outlined.Notifications,
            title = "Quiet hours",
            subtitle = "Suppress push delivery during the selected local time interval.",
            trailing = {
                Switch(checked = quietEnabled, onCheckedChange = { quietEnabled = it })
            }
        )

        // Hiding the fields does not clear their state, so typed values come back when quiet hours
        // are switched on again. The timezone field is hidden too, even though save always sends
        // timezone.
        if (quietEnabled) {
            OutlinedTextField(
                value = quietStart,
                onValueChange = { quietStart = it },
                label = { Text("Start HH:MM") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            OutlinedTextField(
                value = quietEnd,
                onValueChange = { quietEnd = it },
                label = { Text("End HH:MM") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
            OutlinedTextField(
                value = timezone,
                onValueChange = { timezone = it },
                label = { Text("Timezone") },
                modifier = Modifier.fillMaxWidth(),
                singleLine = true
            )
        }

        // Disabling the button while saving stops a second save from starting before the first one
        // finishes.
        PrimaryBlueButton(text = if (saving) "Saving..." else "Save notification settings", enabled = !saving, onClick = {
            scope.launch {
                saving = true
                // runCatching turns any exception from the update into the failure branch instead
                // of letting it escape the coroutine.
                runCatching {
                    repository.updatePreferences(
                        baseUrl = baseUrl,
                        enabled = enabled,
                        quietEnabled = quietEnabled,
                        quietStart = if (quietEnabled) quietStart else null,
                        quietEnd = if (quietEnabled) quietEnd else null,
                        timezone = timezone
                    )
                }.onSuccess { status = "Notification settings saved" }
                    .onFailure { status = it.message ?: "Unable to save notification settings" }
                // Runs after both success and failure, because runCatching does not rethrow, so
                // the button always becomes usable again.
                saving = false
            }
        })

        // A null status hides this line; otherwise it shows the outcome of the most recent load or
        // save.
        status?.let { Text(it, color = LanmenixBlue) }
        Text(
            text = "FCM push is active only after Firebase configuration is added. Realtime WebSocket events still refresh the app while it is open.",
            style = MaterialTheme.typography.bodySmall
        )
    }
}
