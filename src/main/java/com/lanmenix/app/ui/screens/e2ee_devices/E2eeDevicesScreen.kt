/*
 * Shows the account's end-to-end-encryption devices and lets the user rotate prekeys, toggle a
 * device's trust flag or revoke a device, all through one E2eeDeviceRepository. A local load()
 * function fetches the list inside the remembered coroutine scope and writes it into Compose
 * state. Every mutating action follows the same pattern: set busy, clear error, call the
 * repository, call load() on success or store a message on failure, then clear busy. Revoking
 * takes two steps: the Revoke button either opens a warning for the current device or stores the
 * chosen device in confirmRevoke, which opens the confirmation dialog.
 */
package com.lanmenix.app.ui.screens.e2ee_devices

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ArrowBack
import androidx.compose.material.icons.outlined.EnhancedEncryption
import androidx.compose.material.icons.outlined.Fingerprint
import androidx.compose.material.icons.outlined.Refresh
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import com.lanmenix.app.data.api.dto.E2eeDeviceDto
import com.lanmenix.app.data.repository.E2eeDeviceRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.i18n.LocalLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.components.SectionHeader
import com.lanmenix.app.ui.components.SecureCard
import com.lanmenix.app.ui.theme.LanmenixBlack
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixDanger
import com.lanmenix.app.ui.theme.LanmenixTextMuted
import kotlinx.coroutines.launch

@Composable
fun E2eeDevicesScreen(baseUrl: String, contentPadding: PaddingValues = PaddingValues(0.dp), onBack: () -> Unit) {
    val context = LocalContext.current
    val lang = LocalLanguage.current
    // remember without keys builds the repository once and keeps that instance while the screen
    // stays in composition, so recompositions reuse it.
    val repo = remember { E2eeDeviceRepository(context, SecureTokenStorage(context)) }
    val scope = rememberCoroutineScope()
    // The last successfully fetched list; a failed reload leaves the previous list in place.
    var devices by remember { mutableStateOf<List<E2eeDeviceDto>>(emptyList()) }
    // Starts true so the spinner shows before the first fetch completes.
    var loading by remember { mutableStateOf(true) }
    // Set while a trust, rotate or revoke call runs; it disables those buttons so a second
    // mutation cannot start on top of the first.
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    // Non-null means the revoke confirmation dialog is open for that device.
    var confirmRevoke by remember { mutableStateOf<E2eeDeviceDto?>(null) }
    // Drives the dialog that appears instead of the confirmation when the chosen device is this
    // one.
    var currentDeviceWarning by remember { mutableStateOf(false) }
    // Each call starts a new coroutine. Error is cleared first so an old message does not stay
    // next to fresh data. A missing exception message falls back to fixed text.
    fun load() {
        scope.launch {
            loading = true
            error = null
            runCatching { repo.devices(baseUrl) }
                .onSuccess { devices = it }
                .onFailure { error = it.message ?: "Unable to load E2EE devices" }
            // Runs after either outcome, so the spinner always ends even when the fetch fails.
            loading = false
        }
    }
    // Keyed on baseUrl, so the fetch runs on first composition and again whenever the server
    // address changes.
    LaunchedEffect(baseUrl) { load() }
    // Sends the system back gesture to the same callback as the arrow button.
    BackHandler(onBack = onBack)
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(LanmenixBlack)
            .padding(contentPadding)
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            IconButton(onClick = onBack) {
                Icon(
                    Icons.Outlined.ArrowBack,
                    tr(lang, "Back", "Назад", "Orqaga"),
                    tint = Color.White
                )
            }
            SectionHeader(
                tr(lang, "E2EE devices", "E2EE-устройства", "E2EE qurilmalar"),
                tr(
                    lang,
                    "Fingerprints, trust, revoke and safe prekey rotation.",
                    "Fingerprint, доверие, отзыв устройств и безопасная ротация prekeys.",
                    "Fingerprint, ishonch, qurilmani bekor qilish va prekey rotatsiyasi."
                ),
                Modifier.weight(1f)
            )
            // Disabled during a fetch as well as during a mutation. The Reload button below checks
            // only busy, so it still works while loading.
            IconButton(onClick = { load() }, enabled = !loading && !busy) {
                Icon(
                    Icons.Outlined.Refresh,
                    "Reload",
                    tint = Color.White
                )
            }
        }
        // A fixed explanatory card that reads no screen state.
        SecureCard(
            null, Icons.Outlined.EnhancedEncryption,
            "LANMENIX-E2EE/1",
            tr(
                lang,
                "Each device has a separate identity fingerprint. Revoked devices stop receiving new E2EE deliveries.",
                "У каждого устройства отдельный fingerprint. Отозванные устройства перестают получать новые E2EE-доставки.",
                "Har bir qurilmada alohida fingerprint bor. Bekor qilingan qurilmalar yangi E2EE xabarlarni olmaydi."
            ),
            {},
        )
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp), modifier = Modifier.fillMaxWidth()) {
            Button(
                onClick = {
                    scope.launch {
                        // load() on success starts its own coroutine, so busy returns to false
                        // here right away, while the spinner is then governed by loading.
                        busy = true
                        error = null
                        runCatching { repo.rotatePrekeys(baseUrl) }
                            .onSuccess { load() }
                            .onFailure { error = it.message ?: "Unable to rotate prekeys" }
                        busy = false
                    }
                },
                enabled = !busy,
                modifier = Modifier.weight(1f),
            ) {
                // Two leading spaces in the label give a gap after the icon instead of a Spacer.
                Icon(Icons.Outlined.Refresh, null)
                Text(
                    "  " + tr(
                        lang,
                        "Rotate prekeys",
                        "Ротация prekeys",
                        "Prekey rotatsiyasi"
                    )
                )
            }
            OutlinedButton(onClick = { load() }, enabled = !busy) {
                Text(
                    tr(
                        lang,
                        "Reload",
                        "Обновить",
                        "Yangilash"
                    )
                )
            }
        }
        // Shared by every action; any later action or reload clears it before it starts.
        error?.let { Text(it, color = LanmenixDanger) }
        // While loading, the spinner replaces the whole list, so every reload briefly hides the
        // devices.
        if (loading) Row(
            Modifier.fillMaxWidth(),
            verticalAlignment = Alignment.Top,
            horizontalArrangement = Arrangement.Center
        ) {
            CircularProgressIndicator(
                color = LanmenixBlue
            )
        } else LazyColumn(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(10.dp)) {
            // deviceId keys keep row identity stable across reloads. LazyColumn requires these
            // keys to be unique, so a duplicate deviceId in the list would fail.
            items(devices, key = { it.deviceId }) { device ->
                SecureCard(
                    device.deviceId.take(10),
                    Icons.Outlined.Fingerprint,
                    device.fingerprint,
                    "E2EE/${device.protocolVersion} · ${tr(lang, "trusted", "доверенное", "ishonchli")}=${device.trusted} · revoked=${!device.isActive} · last=${device.updatedAt.orEmpty().take(19).replace('T', ' ')}",
                ) {
                    Column(verticalArrangement = Arrangement.spacedBy(6.dp)) {
                        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                            // Sends the opposite of the current trust flag, then reloads to show
                            // the server's result instead of flipping the flag locally.
                            OutlinedButton(
                                onClick = {
                                    scope.launch {
                                        busy = true
                                        error = null
                                        runCatching { repo.setTrusted(baseUrl, device, !device.trusted) }
                                            .onSuccess { load() }
                                            .onFailure { error = it.message ?: "Unable to update trust" }
                                        busy = false
                                    }
                                },
                                enabled = !busy && device.isActive
                            ) {
                                Text(
                                    if (device.trusted) tr(
                                        lang,
                                        "Untrust",
                                        "Снять",
                                        "Olib tashlash"
                                    ) else tr(lang, "Trust", "Доверять", "Ishonch")
                                )
                            }
                            // Only active devices offer Revoke. The current-device check runs
                            // before any dialog, so confirmRevoke is never set for a device the
                            // repository reports as this one.
                            if (device.isActive) TextButton(
                                onClick = {
                                    if (repo.isCurrentDevice(device)) currentDeviceWarning = true else confirmRevoke = device
                                },
                                enabled = !busy
                            ) { Text(tr(lang, "Revoke", "Отозвать", "Bekor qilish"), color = LanmenixDanger) }
                        }
                        // The same static line is shown under every device.
                        Text(
                            tr(
                                lang,
                                "LANMENIX-FP/1 ready device-scoped E2EE.",
                                "LANMENIX-FP/1 готов для устройственного E2EE.",
                                "LANMENIX-FP/1 qurilma kesimidagi E2EE uchun tayyor."
                            ),
                            color = LanmenixTextMuted
                        )
                    }
                }
            }
        }
    }
    // This dialog only informs the user. Both dismissal paths just clear the flag and make no
    // repository call.
    if (currentDeviceWarning) AlertDialog(
        onDismissRequest = {
            currentDeviceWarning = false
        },
        title = {
            Text(
                tr(
                    lang,
                    "This is the current device",
                    "Это текущее устройство",
                    "Bu joriy qurilma"
                )
            )
        },
        text = {
            Text(
                tr(
                    lang,
                    "For safety, the active device cannot be revoked from itself. Revoke it from another trusted device or sign out first.",
                    "В целях безопасности активное устройство нельзя отозвать с самого себя. Отзовите его с другого доверенного устройства или сначала выйдите из аккаунта.",
                    "Xavfsizlik uchun faol qurilmani o‘zidan turib bekor qilib bo‘lmaydi. Uni boshqa ishonchli qurilmadan bekor qiling yoki avval akkauntdan chiqing."
                )
            )
        },
        confirmButton = {
            TextButton(
                onClick = {
                    currentDeviceWarning = false
                }
            ) { Text("Understood") }
        },
    )
    // Shows the full deviceId and fingerprint, unlike the 10-character title on the card, so the
    // user can check exactly which device will be revoked.
    confirmRevoke?.let { device ->
        AlertDialog(
            onDismissRequest = { confirmRevoke = null },
            title = {
                Text(
                    tr(
                        lang,
                        "Revoke E2EE device?",
                        "Отозвать E2EE-устройство?",
                        "E2EE qurilmani bekor qilasizmi?"
                    )
                )
            },
            text = { Text("${device.deviceId}\n${device.fingerprint}") },
            confirmButton = {
                TextButton(
                    onClick = {
                        scope.launch {
                            busy = true
                            error = null
                            runCatching {
                                // Only the id is sent. The device object captured here may be out
                                // of date if a reload happened while the dialog was open.
                                repo.revoke(
                                    baseUrl,
                                    device.deviceId
                                )
                            }.onSuccess {
                                // The dialog closes only on success. On failure it stays open, and
                                // the message appears in the screen's error text behind it.
                                confirmRevoke = null
                                load()
                            }
                                .onFailure { error = it.message ?: "Unable to revoke device" }
                            // Clearing busy re-enables the dialog's Revoke button, so the user can
                            // retry after a failure.
                            busy = false
                        }
                    },
                    enabled = !busy
                ) {
                    // The destructive action is shown in the danger colour. Cancel only clears
                    // confirmRevoke and touches nothing else.
                    Text(
                        tr(
                            lang,
                            "Revoke",
                            "Отозвать",
                            "Bekor qilish"
                        ), color = LanmenixDanger
                    )
                }
            },
            dismissButton = {
                TextButton(
                    onClick = {
                        confirmRevoke = null
                    }
                ) { Text(tr(lang, "Cancel", "Отмена", "Bekor qilish")) }
            },
        )
    }
}
