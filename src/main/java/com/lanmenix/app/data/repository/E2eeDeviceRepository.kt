/*
 * Wraps the server's E2EE device endpoints for the signed-in account and keeps local key and trust
 * state in step with them. Each network call gets a client through withApi, checks the response
 * status, and throws IllegalStateException with the server message or a fallback unless it is
 * "success". Local state is keyed by accountScope, so each server, user and installation has its
 * own keys and trust records.
 */
package com.lanmenix.app.data.repository

import android.content.Context

import com.lanmenix.app.crypto.v1.CryptoEncoding
import com.lanmenix.app.crypto.v1.E2eeSessionManager
import com.lanmenix.app.crypto.v1.E2eeTrustStore
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.LanmenixApi
import com.lanmenix.app.data.api.dto.E2eeDeviceDto
import com.lanmenix.app.data.api.dto.E2eeRotatePrekeysResponseDto
import com.lanmenix.app.data.api.dto.E2eeTrustRequestDto
import com.lanmenix.app.data.secure.SecureTokenStorage

import java.security.MessageDigest
import java.util.Locale

class E2eeDeviceRepository(
    context: Context,
    private val tokens: SecureTokenStorage,
) {
    private val sessions = E2eeSessionManager(context)
    private val trust = E2eeTrustStore(context)

    suspend fun devices(baseUrl: String): List<E2eeDeviceDto> = withApi(baseUrl) { api ->
        val response = api.getOwnE2eeDevices()
        if (response.status != "success") error(response.message ?: "Unable to load E2EE devices")
        response.devices
    }

    suspend fun setTrusted(baseUrl: String, device: E2eeDeviceDto, trusted: Boolean) {
        withApi(baseUrl) { api ->
            val response = api.updateE2eeDeviceTrust(device.deviceId, E2eeTrustRequestDto(trusted))
            if (response.status != "success") error(response.message ?: "Unable to update device trust")
            // This runs only after the server accepted the change, and it stores the device
            // fingerprint with the flag.
            trust.setTrusted(accountScope(baseUrl), tokens.currentUser()?.userId ?: error("Local user is not available"), device.deviceId, device.fingerprint, trusted)
        }
    }

    suspend fun revoke(baseUrl: String, deviceId: String) {
        withApi(baseUrl) { api ->
            val response = api.revokeE2eeDevice(deviceId)
            if (response.status != "success") error(response.message ?: "Unable to revoke E2EE device")
        }
    }

    suspend fun rotatePrekeys(baseUrl: String): E2eeRotatePrekeysResponseDto = withApi(baseUrl) { api ->
        val deviceId = tokens.deviceInstallationId()
        // New prekeys are made locally first, and the whole registration is then uploaded.
        val registration = sessions.rotateLocalPrekeys(accountScope(baseUrl), deviceId)
        val response = api.registerE2eeDevice(registration)
        if (response.status != "success") error(response.message ?: "Unable to upload rotated E2EE prekeys")
        // The summary is built locally and reports a count of one-time prekeys, not the keys. Its
        // status is fixed because any failure has already thrown.
        E2eeRotatePrekeysResponseDto(
            status = "success",
            deviceId = deviceId,
            signedPrekeyId = registration.signedPrekeyId,
            oneTimePrekeys = registration.oneTimePrekeys.size,
            fingerprint = sessions.localFingerprint(accountScope(baseUrl)),
        )
    }

    fun currentDeviceId(): String = tokens.deviceInstallationId()

    fun isCurrentDevice(device: E2eeDeviceDto): Boolean = device.deviceId == currentDeviceId()

    // Hex SHA-256 of normalized server URL, user id and installation id; scopes local key material per account.
    private fun accountScope(baseUrl: String): String {
        val userId = tokens.currentUser()?.userId ?: error("Local user is not available")
        val normalizedBase = baseUrl.trimEnd('/').lowercase(Locale.US)
        val material = "$normalizedBase|$userId|${tokens.deviceInstallationId()}"
        val digest = MessageDigest.getInstance("SHA-256").digest(CryptoEncoding.utf8(material))
        // Each byte becomes two lowercase hex digits, which gives 64 characters.
        return digest.joinToString("") { "%02x".format(it) }
    }

    private suspend fun <T> withApi(baseUrl: String, block: suspend (LanmenixApi) -> T): T {
        // A new client is built per call, and the access token is fetched through the lambda.
        return block(ApiFactory.create(baseUrl) { tokens.accessToken() })
    }
}
