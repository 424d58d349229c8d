/*
 * Logs in against the server at a given base URL, stores the returned access and refresh tokens,
 * and returns the user; logout clears the stored tokens.
 */
package com.lanmenix.app.data.repository

import android.os.Build
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.dto.AuthUserDto
import com.lanmenix.app.data.api.dto.LoginRequestDto
import com.lanmenix.app.data.secure.SecureTokenStorage

class AuthRepository(private val tokenStorage: SecureTokenStorage) {
    suspend fun login(baseUrl: String, username: String, password: String): AuthUserDto {
        val api = ApiFactory.create(baseUrl) { tokenStorage.accessToken() }
        val response = api.login(
            LoginRequestDto(
                username = username,
                password = password,
                deviceName = "Android ${Build.VERSION.RELEASE} / ${Build.MANUFACTURER} ${Build.MODEL}",
                deviceInstallationId = tokenStorage.deviceInstallationId(),
            ),
        )
        // Login succeeds only with status success plus a user and both tokens; if anything is
        // missing, it throws the server message or a fallback before any token is stored.
        if (response.status != "success" || response.user == null || response.accessToken == null || response.refreshToken == null) {
            throw IllegalStateException(response.message ?: "Login failed")
        }
        tokenStorage.save(response.accessToken, response.refreshToken)
        return response.user
    }

    fun logout() {
        tokenStorage.clear()
    }
}
