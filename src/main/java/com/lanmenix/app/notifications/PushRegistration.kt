package com.lanmenix.app.notifications

import android.content.Context
import com.lanmenix.app.data.repository.NotificationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage

/** Registers this device for push once a push service (FCM) has left its token; without one it sends nothing. */
object PushRegistration {
    const val PREFS = "lanmenix_push"
    const val KEY_TOKEN = "fcm_token"

    suspend fun registerIfConfigured(context: Context, serverUrl: String, storage: SecureTokenStorage) {
        val token = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString(KEY_TOKEN, null) ?: return
        runCatching { NotificationRepository(context, storage).registerDevice(serverUrl, token) }
    }
}
