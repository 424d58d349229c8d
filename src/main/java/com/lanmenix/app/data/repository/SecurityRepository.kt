/*
 * Exposes the backend's account security calls as suspend functions: overview, devices, sessions,
 * logins, audit events, alerts and four write actions. Each public method builds a new API client
 * for the given base URL through api, whose token lambda reads the stored access token. It then
 * runs the request on the IO dispatcher through io. No state is kept between calls apart from the
 * injected storage.
 */
package com.lanmenix.app.data.repository

import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.LanmenixApi
import com.lanmenix.app.data.api.dto.ChangePasswordRequestDto
import com.lanmenix.app.data.api.dto.EmptyResponseDto
import com.lanmenix.app.data.api.dto.SecurityAlertDto
import com.lanmenix.app.data.api.dto.SecurityAuditEventDto
import com.lanmenix.app.data.api.dto.SecurityDeviceDto
import com.lanmenix.app.data.api.dto.SecurityLoginDto
import com.lanmenix.app.data.api.dto.SecurityOverviewResponseDto
import com.lanmenix.app.data.api.dto.SecuritySessionDto
import com.lanmenix.app.data.api.dto.UpdateTrustedDeviceRequestDto
import com.lanmenix.app.data.secure.SecureTokenStorage

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Holds no client between calls, so callers may pass a different base URL on each call.
 */
class SecurityRepository(
    private val storage: SecureTokenStorage,
) {
    suspend fun overview(url: String): SecurityOverviewResponseDto =
        io { api(url).getSecurityOverview() }

    /**
     * Returns only the devices list from the response wrapper; sessions, logins, audit and alerts
     * unwrap their own list fields the same way.
     */
    suspend fun devices(url: String): List<SecurityDeviceDto> =
        io { api(url).getSecurityDevices().devices }

    suspend fun sessions(url: String): List<SecuritySessionDto> =
        io { api(url).getSecuritySessions().sessions }

    suspend fun logins(url: String): List<SecurityLoginDto> =
        io { api(url).getSecurityLogins().logins }

    suspend fun audit(url: String): List<SecurityAuditEventDto> =
        io { api(url).getSecurityAudit().events }

    suspend fun alerts(url: String): List<SecurityAlertDto> =
        io { api(url).getSecurityAlerts().alerts }

    /**
     * The trusted flag travels in a request body object, while id is passed as a separate
     * argument.
     */
    suspend fun setTrusted(url: String, id: String, trusted: Boolean): EmptyResponseDto =
        io { api(url).updateTrustedDevice(id, UpdateTrustedDeviceRequestDto(trusted)) }

    suspend fun terminate(url: String, id: String): EmptyResponseDto =
        io { api(url).terminateDeviceSessions(id) }

    suspend fun acknowledge(url: String, id: String): EmptyResponseDto =
        io { api(url).acknowledgeSecurityAlert(id) }

    /**
     * The current password comes first and the new one second, matching the argument order of the
     * request constructor.
     */
    suspend fun changePassword(url: String, current: String, next: String): EmptyResponseDto =
        io { api(url).changePassword(ChangePasswordRequestDto(current, next)) }

    /** Builds an API client for [baseUrl] that authenticates with the stored access token. */
    private fun api(baseUrl: String): LanmenixApi =
        ApiFactory.create(baseUrl) { storage.accessToken() }

    // Runs the network call on the IO dispatcher.
    private suspend fun <T> io(block: suspend () -> T): T =
        withContext(Dispatchers.IO) { block() }
}
