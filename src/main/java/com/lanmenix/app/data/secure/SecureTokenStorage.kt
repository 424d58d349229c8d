/*
 * Keeps the signed-in session in EncryptedSharedPreferences: tokens, the chosen network, the user
 * profile and a device installation id, each under its own key. The master key is AES-256-GCM,
 * preference names are encrypted with AES-256-SIV, and values with AES-256-GCM. Readers rebuild
 * DTOs and fill defaults for missing fields. isSignedIn needs both a non-blank access token and a
 * saved server URL. clear() removes only tokens and user fields, so the network and the
 * installation id survive it.
 */
package com.lanmenix.app.data.secure

import android.content.Context
import androidx.security.crypto.EncryptedSharedPreferences
import androidx.security.crypto.MasterKey
import com.lanmenix.app.data.api.dto.AuthUserDto
import com.lanmenix.app.data.api.dto.NetworkDto
import java.util.UUID

class SecureTokenStorage(context: Context) {
    private val masterKey = MasterKey.Builder(context)
        .setKeyScheme(MasterKey.KeyScheme.AES256_GCM)
        .build()

    private val prefs = EncryptedSharedPreferences.create(
        context,
        "lanmenix_secure_session",
        masterKey,
        EncryptedSharedPreferences.PrefKeyEncryptionScheme.AES256_SIV,
        EncryptedSharedPreferences.PrefValueEncryptionScheme.AES256_GCM,
    )

    /**
     * apply() writes asynchronously, so both tokens go in one edit but may not be on disk when
     * this returns.
     */
    fun save(accessToken: String, refreshToken: String) {
        prefs.edit()
            .putString(KEY_ACCESS_TOKEN, accessToken)
            .putString(KEY_REFRESH_TOKEN, refreshToken)
            .apply()
    }

    fun saveNetwork(network: NetworkDto) {
        prefs.edit()
            .putString(KEY_NETWORK_ID, network.networkId)
            .putString(KEY_NETWORK_NAME, network.networkName)
            .putString(KEY_ORGANIZATION_NAME, network.organizationName)
            .putString(KEY_SERVER_URL, network.serverUrl)
            .putString(KEY_NETWORK_STATUS, network.status)
            .putBoolean(KEY_NETWORK_TLS, network.tls)
            .apply()
    }

    fun selectedNetwork(): NetworkDto? {
        val serverUrl = prefs.getString(KEY_SERVER_URL, null) ?: return null
        return NetworkDto(
            networkId = prefs.getString(KEY_NETWORK_ID, "custom") ?: "custom",
            networkName = prefs.getString(KEY_NETWORK_NAME, "Selected network") ?: "Selected network",
            organizationName = prefs.getString(KEY_ORGANIZATION_NAME, "") ?: "",
            serverUrl = serverUrl,
            status = prefs.getString(KEY_NETWORK_STATUS, "active") ?: "active",
            tls = prefs.getBoolean(KEY_NETWORK_TLS, serverUrl.startsWith("https://")),
        )
    }

    fun saveUser(user: AuthUserDto) {
        prefs.edit()
            .putString(KEY_USER_ID, user.userId)
            .putString(KEY_USERNAME, user.username)
            .putString(KEY_DEPARTMENT, user.department)
            .putString(KEY_REGISTRATION_DATE, user.registrationDate)
            .putInt(KEY_REGISTRATION_ID, user.registrationId ?: 0)
            .apply()
    }

    fun currentUser(): AuthUserDto? {
        // userId and username must both be present; a missing department or registration date
        // comes back as null.
        val userId = prefs.getString(KEY_USER_ID, null) ?: return null
        val username = prefs.getString(KEY_USERNAME, null) ?: return null
        return AuthUserDto(
            userId = userId,
            username = username,
            department = prefs.getString(KEY_DEPARTMENT, null),
            registrationDate = prefs.getString(KEY_REGISTRATION_DATE, null),
            registrationId = prefs.getInt(KEY_REGISTRATION_ID, 0),
        )
    }

    /**
     * A random UUID is created on the first call, or whenever the stored value is blank, and saved
     * so that later calls return the same id.
     */
    fun deviceInstallationId(): String {
        val current = prefs.getString(KEY_DEVICE_INSTALLATION_ID, null)
        if (!current.isNullOrBlank()) return current
        val created = UUID.randomUUID().toString()
        prefs.edit().putString(KEY_DEVICE_INSTALLATION_ID, created).apply()
        return created
    }

    fun restoreDeviceInstallationId(value: String) {
        require(value.isNotBlank())
        // commit() writes synchronously, so the restored id is on disk before this returns, unlike
        // the apply() calls elsewhere.
        prefs.edit().putString(KEY_DEVICE_INSTALLATION_ID, value).commit()
    }

    fun accessToken(): String? = prefs.getString(KEY_ACCESS_TOKEN, null)
    fun refreshToken(): String? = prefs.getString(KEY_REFRESH_TOKEN, null)
    fun isSignedIn(): Boolean = accessToken().isNullOrBlank().not() && selectedNetwork() != null

    fun clear() {
        prefs.edit()
            .remove(KEY_ACCESS_TOKEN)
            .remove(KEY_REFRESH_TOKEN)
            .remove(KEY_USER_ID)
            .remove(KEY_USERNAME)
            .remove(KEY_DEPARTMENT)
            .remove(KEY_REGISTRATION_DATE)
            .remove(KEY_REGISTRATION_ID)
            .apply()
    }

    private companion object {
        const val KEY_ACCESS_TOKEN = "access_token"
        const val KEY_REFRESH_TOKEN = "refresh_token"
        const val KEY_NETWORK_ID = "network_id"
        const val KEY_NETWORK_NAME = "network_name"
        const val KEY_ORGANIZATION_NAME = "organization_name"
        const val KEY_SERVER_URL = "server_url"
        const val KEY_NETWORK_STATUS = "network_status"
        const val KEY_NETWORK_TLS = "network_tls"
        const val KEY_USER_ID = "user_id"
        const val KEY_USERNAME = "username"
        const val KEY_DEPARTMENT = "department"
        const val KEY_REGISTRATION_DATE = "registration_date"
        const val KEY_REGISTRATION_ID = "registration_id"
        const val KEY_DEVICE_INSTALLATION_ID = "device_installation_id"
    }
}
