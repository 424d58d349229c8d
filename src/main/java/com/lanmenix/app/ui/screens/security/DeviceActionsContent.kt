/*
 * Renders the action controls for one device row on the security screen, using state holders that
 * the caller owns. The current device gets only a status chip. Every other device gets a trust
 * toggle and a terminate button. The trust toggle calls the repository in a coroutine, then
 * refreshes the overview, devices and alerts through loadSecurityData. The terminate button only
 * records the device in confirmDevice, and nothing here terminates it.
 */
package com.lanmenix.app.ui.screens.security

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Row
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Block
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.graphics.Color
import com.lanmenix.app.data.api.dto.SecurityAlertDto
import com.lanmenix.app.data.api.dto.SecurityDeviceDto
import com.lanmenix.app.data.api.dto.SecurityOverviewResponseDto
import com.lanmenix.app.data.repository.SecurityRepository
import com.lanmenix.app.i18n.AppLanguage
import com.lanmenix.app.i18n.tr
import com.lanmenix.app.ui.components.StatusChip
import com.lanmenix.app.ui.theme.LanmenixBlue
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * The MutableState parameters are shared with the caller: this class writes confirmDevice directly
 * and passes the other five to loadSecurityData.
 */
internal class DeviceActionsContent(
    private val device: SecurityDeviceDto,
    private val language: AppLanguage,
    private val scope: CoroutineScope,
    private val repository: SecurityRepository,
    private val baseUrl: String,
    private val loading: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val overview: MutableState<SecurityOverviewResponseDto?>,
    private val devices: MutableState<List<SecurityDeviceDto>>,
    private val alerts: MutableState<List<SecurityAlertDto>>,
    private val confirmDevice: MutableState<SecurityDeviceDto?>,
) {
    @Composable
    fun Content() {
        // The early return means no trust or terminate control is ever offered for the current
        // device.
        if (device.isCurrent) {
            StatusChip(tr(language, "This device", "Это устройство", "Bu qurilma"), true)
            return
        }
        Row(horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
            IconButton(onClick = {
                scope.launch {
                    // Toggle trust; the screen data is reloaded whether or not the call succeeded.
                    runCatching {
                        // runCatching discards any exception, so a failed toggle shows up only in
                        // what the reload returns. The value sent is the negation of this device
                        // snapshot, so trusted = false sends trusted = true.
                        repository.setTrusted(
                            url = baseUrl,
                            id = device.deviceId,
                            trusted = !device.trusted,
                        )
                    }
                    loadSecurityData(
                        scope = scope,
                        loading = loading,
                        error = error,
                        repository = repository,
                        baseUrl = baseUrl,
                        overview = overview,
                        devices = devices,
                        alerts = alerts,
                    )
                }
            }) {
                // The icon reflects trust at composition time: VerifiedUser when trusted,
                // PersonAdd as the offer to trust.
                Icon(
                    if (device.trusted) Icons.Outlined.VerifiedUser else Icons.Outlined.PersonAdd,
                    contentDescription = if (device.trusted) "Trusted" else "Trust",
                    tint = LanmenixBlue,
                )
            }
            // Only stores the selected device, and nothing in this class clears it again.
            IconButton(onClick = { confirmDevice.value = device }) {
                Icon(
                    Icons.Outlined.Block,
                    contentDescription = "Terminate",
                    tint = Color(0xFFBD3E3E),
                )
            }
        }
    }
}
