/*
 * Shows the account's security overview, its unacknowledged alerts and its devices and sessions,
 * and links to the password, E2EE device and recovery screens through callbacks. The composable
 * owns plain MutableState holders and hands them to loadSecurityData, which fills the overview,
 * devices and alerts from SecurityRepository in one coroutine and sets the loading and error flags
 * around that work. Acknowledging an alert or terminating a device's sessions also goes through
 * the repository. Afterwards the same load runs again, so the lists are refreshed from the server
 * and never edited locally. Putting a device into confirmDeviceState opens a confirmation dialog,
 * and that dialog performs the termination.
 */
package com.lanmenix.app.ui.screens.security

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.KeyboardArrowRight
import androidx.compose.material.icons.outlined.CloudSync
import androidx.compose.material.icons.outlined.EnhancedEncryption
import androidx.compose.material.icons.outlined.Key
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material.icons.outlined.Warning
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import com.lanmenix.app.data.api.dto.SecurityAlertDto
import com.lanmenix.app.data.api.dto.SecurityDeviceDto
import com.lanmenix.app.data.api.dto.SecurityOverviewResponseDto
import com.lanmenix.app.data.repository.SecurityRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.components.StatusChip
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixDanger
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

@Composable
fun SecurityCenterScreen(
    contentPadding: PaddingValues,
    baseUrl: String,
    onChangePassword: () -> Unit,
    onOpenE2eeDevices: () -> Unit,
    onOpenRecovery: () -> Unit,
) {
    val context = LocalContext.current
    // remember has no keys, so one repository and token storage live for as long as this screen
    // stays in composition; a later change of context does not rebuild them.
    val repo = remember { SecurityRepository(SecureTokenStorage(context)) }
    val scope = rememberCoroutineScope()
    val language = LocalLanguage.current
    // Loading starts as true so the first frame shows the spinner rather than an empty list before
    // the first load has even been launched.
    val loadingState = remember { mutableStateOf(true) }
    val errorState = remember { mutableStateOf<String?>(null) }
    val devicesState = remember { mutableStateOf<List<SecurityDeviceDto>>(emptyList()) }
    val alertsState = remember { mutableStateOf<List<SecurityAlertDto>>(emptyList()) }
    val overviewState = remember { mutableStateOf<SecurityOverviewResponseDto?>(null) }
    val confirmDeviceState = remember { mutableStateOf<SecurityDeviceDto?>(null) }
    val loading by loadingState
    val error by errorState
    val devices by devicesState
    val alerts by alertsState
    val overview by overviewState
    // Only confirmDevice is a var, because it is the one value this composable writes through a
    // delegate; the other holders are written through their MutableState objects.
    var confirmDevice by confirmDeviceState

    // Each call starts a new coroutine in scope and nothing cancels or merges earlier calls, so if
    // two loads overlap, whichever finishes last decides what is shown.
    fun load() = loadSecurityData(scope, loadingState, errorState, repo, baseUrl, overviewState, devicesState, alertsState)

    // This runs on first composition and again whenever baseUrl changes. Because load launches
    // into the remembered scope and not into this effect, a baseUrl change does not cancel a load
    // that is already running.
    LaunchedEffect(baseUrl) { load() }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmenixBlack)
            .padding(contentPadding)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            SectionHeader(
                tr(language, "Security center", "Центр безопасности", "Xavfsizlik markazi"),
                tr(language, "Real account, device and session data.", "Реальные данные аккаунта, устройств и сессий.", "Hisob, qurilma va sessiyalar bo‘yicha real ma’lumotlar."),
                Modifier.weight(1f),
            )
            // A manual reload, which also clears any error currently shown.
            IconButton(onClick = { load() }) { Icon(Icons.Outlined.Refresh, contentDescription = "Refresh") }
        }

        // Overview stats
        overview?.overview?.let { stats ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(8.dp),
                verticalAlignment = Alignment.Top,
            ) {
                // With totalDevices = 3 this reads "3 devices" in English; the count comes
                // straight from the server overview, not from the size of the devices list.
                StatusChip("${stats.totalDevices} ${tr(language, "devices", "устройства", "qurilma")}", true)
                StatusChip("${stats.activeSessions} ${tr(language, "sessions", "сессии", "sessiya")}", true)
                // The alerts chip is left out entirely when the server reports zero unread alerts.
                if (stats.unreadAlerts > 0) {
                    StatusChip("${stats.unreadAlerts} ${tr(language, "alerts", "оповещения", "ogohlantirish")}")
                }
            }
        }

        SecureCard(
            icon = Icons.Outlined.Key,
            title = tr(language, "Change password", "Сменить пароль", "Parolni o‘zgartirish"),
            subtitle = tr(language, "Update your password and end sessions on other devices.", "Измените пароль и завершите сессии на других устройствах.", "Parolni yangilang va boshqa qurilmalardagi sessiyalarni yakunlang."),
            trailing = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
            onClick = onChangePassword,
        )

        SecureCard(
            icon = Icons.Outlined.EnhancedEncryption,
            title = "E2EE devices",
            subtitle = "Multi-device fingerprints, trust, revoke and safe prekey rotation.",
            trailing = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
            onClick = onOpenE2eeDevices,
        )

        SecureCard(
            icon = Icons.Outlined.CloudSync,
            title = tr(language, "Encrypted backup & recovery", "Зашифрованная копия и восстановление", "Shifrlangan zaxira va tiklash"),
            subtitle = tr(language, "Restore E2EE history after reinstalling or moving to a new phone.", "Восстановление E2EE-истории после переустановки или на новом телефоне.", "Qayta o‘rnatish yoki yangi telefonda E2EE tarixini tiklash."),
            trailing = { Icon(Icons.AutoMirrored.Outlined.KeyboardArrowRight, contentDescription = null) },
            onClick = onOpenRecovery,
        )

        // While loading, the spinner replaces the whole list, so alerts and devices from the
        // previous load are hidden until the new one ends.
        if (loading) {
            Box(modifier = Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
                CircularProgressIndicator(color = LanmenixBlue)
            }
        } else {
            // weight(1f) gives the list only the height left after the other children, so the
            // error text under it stays on screen.
            LazyColumn(
                modifier = Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Security alerts section
                if (alerts.isNotEmpty()) {
                    item {
                        Text(
                            text = tr(language, "Alerts", "Оповещения", "Ogohlantirishlar"),
                            style = MaterialTheme.typography.labelSmall,
                            color = LanmenixBlue,
                            modifier = Modifier.padding(top = 4.dp),
                        )
                    }
                }
                // Only alerts without acknowledgedAt get a row. Keys must be unique across the
                // whole LazyColumn, alert and device keys included, because Compose rejects
                // duplicate keys.
                items(
                    alerts.filter { it.acknowledgedAt == null },
                    key = { it.alertId },
                ) { alert ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF1A1600)),
                    ) {
                        Row(
                            modifier = Modifier.padding(14.dp),
                            verticalAlignment = Alignment.CenterVertically,
                        ) {
                            Icon(Icons.Outlined.Warning, contentDescription = "Alert", tint = LanmenixDanger)
                            Spacer(Modifier.width(10.dp))
                            Text(
                                text = alert.title,
                                style = MaterialTheme.typography.bodySmall,
                                modifier = Modifier.weight(1f),
                            )
                            // A failed acknowledgement is swallowed by runCatching and the list is
                            // reloaded anyway, so the alert simply stays visible if the server did
                            // not record it.
                            TextButton(onClick = {
                                scope.launch {
                                    runCatching { repo.acknowledge(baseUrl, alert.alertId) }
                                    load()
                                }
                            }) {
                                Text(tr(language, "Dismiss", "Скрыть", "Yopish"), style = MaterialTheme.typography.labelSmall)
                            }
                        }
                    }
                }

                // Devices section
                item {
                    Text(
                        text = tr(language, "Active devices and sessions", "Активные устройства и сессии", "Faol qurilma va sessiyalar"),
                        style = MaterialTheme.typography.labelSmall,
                        color = LanmenixBlue,
                    )
                }

                // Devices are shown in the order the server returned them, keyed by deviceId so
                // rows keep their state when the list reloads.
                items(
                    devices,
                    key = { it.deviceId },
                ) { device ->
                    Card(
                        colors = CardDefaults.cardColors(containerColor = Color(0xFF181A1D)),
                    ) {
                        Column(
                            modifier = Modifier.padding(14.dp),
                            verticalArrangement = Arrangement.spacedBy(6.dp),
                        ) {
                            Text(
                                text = device.deviceName,
                                style = MaterialTheme.typography.labelLarge,
                            )
                            // It receives the same state holders as the screen. Setting
                            // confirmDeviceState to a device is what opens the termination dialog
                            // below.
                            DeviceActionsContent(device, language, scope, repo, baseUrl, loadingState, errorState, overviewState, devicesState, alertsState, confirmDeviceState).Content()
                        }
                    }
                }
            }
        }

        // The last load or termination failure is shown here until the next load clears it.
        error?.let { Text(text = it, color = LanmenixDanger) }
    }

    // The dialog sits outside the Column and is shown whenever a device is pending confirmation;
    // tapping outside it or pressing Cancel clears the device.
    confirmDevice?.let { device ->
        AlertDialog(
            onDismissRequest = { confirmDevice = null },
            confirmButton = {
                TextButton(onClick = {
                    scope.launch {
                        // The dialog closes either way; a failed termination is shown, and only a
                        // successful one reloads the list.
                        val ended = runCatching { repo.terminate(baseUrl, device.deviceId) }
                        // The dialog closes only after the terminate call has finished, whichever
                        // way it ended, so it stays open while the request is running.
                        confirmDevice = null
                        // On failure the list is not reloaded, so the device stays visible next to
                        // the message.
                        ended.onSuccess { load() }.onFailure { errorState.value = it.message ?: "Unable to terminate the session" }
                    }
                }) { Text(tr(language, "Confirm", "Подтвердить", "Tasdiqlash")) }
            },
            dismissButton = {
                TextButton(onClick = { confirmDevice = null }) { Text(tr(language, "Cancel", "Отмена", "Bekor qilish")) }
            },
            title = { Text(tr(language, "Terminate sessions?", "Завершить сессии?", "Sessiyalarni yakunlaysizmi?")) },
            text = { Text(device.deviceName) },
        )
    }
}

/** The screen's load: overview, devices and alerts into the caller's state. */
internal fun loadSecurityData(
    scope: CoroutineScope,
    loading: MutableState<Boolean>,
    error: MutableState<String?>,
    repository: SecurityRepository,
    baseUrl: String,
    overview: MutableState<SecurityOverviewResponseDto?>,
    devices: MutableState<List<SecurityDeviceDto>>,
    alerts: MutableState<List<SecurityAlertDto>>,
) {
    // The work runs in the caller's scope; with rememberCoroutineScope it is cancelled when the
    // screen leaves composition.
    scope.launch {
        // Setting loading and clearing the error first means a retry never shows the previous
        // failure next to the spinner.
        loading.value = true
        error.value = null
        // The three requests run one after another. If any of them throws, the rest are skipped
        // and none of the three states is written, so the data from the previous successful load
        // stays in place.
        runCatching {
            Triple(
                repository.overview(baseUrl),
                repository.devices(baseUrl),
                repository.alerts(baseUrl),
            )
        }.onSuccess { (loadedOverview, loadedDevices, loadedAlerts) ->
            overview.value = loadedOverview
            // Devices and alerts are replaced as whole lists, never merged, so entries missing
            // from the server response disappear from the screen.
            devices.value = loadedDevices
            alerts.value = loadedAlerts
        }.onFailure { error.value = it.message ?: "Unable to load security data" }
        // This is reached after success and after failure, because runCatching stops the exception
        // from escaping, so the spinner always clears once the requests end.
        loading.value = false
    }
}
