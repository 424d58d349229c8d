/*
 * Wraps the notification endpoints of the Lanmenix API: device registration, global and per-chat
 * notification preferences, and the event list. Every public method builds a client for the given
 * base URL and runs the request through io, so it executes on the IO dispatcher and fails with a
 * timeout after 20 seconds. registerDevice and events check the response status and throw
 * IllegalStateException when it is not "success"; the other calls return the response DTO as
 * received.
 */
package com.lanmenix.app.data.repository

import android.content.Context
import android.os.Build
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.LanmenixApi
import com.lanmenix.app.data.api.dto.ChatNotificationPreferencesDto
import com.lanmenix.app.data.api.dto.DeviceRegistrationRequestDto
import com.lanmenix.app.data.api.dto.NotificationEventDto
import com.lanmenix.app.data.api.dto.NotificationPreferencesDto
import com.lanmenix.app.data.api.dto.UpdateChatNotificationPreferencesRequestDto
import com.lanmenix.app.data.api.dto.UpdateNotificationPreferencesRequestDto
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

class NotificationRepository(private val context: Context, private val tokenStorage: SecureTokenStorage) {
    /**
     * A new client is built on every call, and the access token is passed as a lambda reading
     * tokenStorage rather than as a fixed value.
     */
    private fun api(baseUrl: String): LanmenixApi = ApiFactory.create(baseUrl) { tokenStorage.accessToken() }
    suspend fun registerDevice(baseUrl: String, fcmToken: String): Unit = io {
        val response = api(baseUrl).registerNotificationDevice(DeviceRegistrationRequestDto(
            fcmToken,
            "android",
            "${Build.MANUFACTURER} ${Build.MODEL}".trim(),
            "2.3.0-debug"
        ))
        // Any status other than "success" throws, using the server message when present or this
        // fallback text.
        if (response.status != "success") throw IllegalStateException(response.message ?: "Unable to register this device for push notifications")
    }
    suspend fun getPreferences(baseUrl: String): NotificationPreferencesDto = io { api(baseUrl).getNotificationPreferences() }
    /**
     * Every field defaults to null and goes into the request DTO unchanged.
     */
    suspend fun updatePreferences(baseUrl: String, enabled: Boolean? = null, quietEnabled: Boolean? = null, quietStart: String? = null, quietEnd: String? = null, timezone: String? = null): NotificationPreferencesDto = io { api(baseUrl).updateNotificationPreferences(UpdateNotificationPreferencesRequestDto(enabled, quietEnabled, quietStart, quietEnd, timezone)) }
    suspend fun chatPreferences(baseUrl: String, chatId: String): ChatNotificationPreferencesDto = io { api(baseUrl).getChatNotificationPreferences(chatId) }
    suspend fun updateChatPreferences(baseUrl: String, chatId: String, mutedUntil: String? = null, mentionsOnly: Boolean? = null): ChatNotificationPreferencesDto = io { api(baseUrl).updateChatNotificationPreferences(chatId, UpdateChatNotificationPreferencesRequestDto(mutedUntil, mentionsOnly)) }
    /**
     * The status is checked in also, so a failed response throws before its events list is read.
     */
    suspend fun events(baseUrl: String): List<NotificationEventDto> = io { api(baseUrl).getNotificationEvents().also { if (it.status != "success") throw IllegalStateException(it.message ?: "Unable to load notifications") }.events }
    // Runs the call on the IO dispatcher, bounded by a 20 second timeout.
    private suspend fun <T> io(block: suspend () -> T): T = withContext(Dispatchers.IO) { withTimeout(20_000L) { block() } }
}
