/*
 * Keeps per-chat list settings in one private SharedPreferences file: pinned, hidden and muted
 * flags plus an optional folder name. Each key is a prefix joined to the chat id. Every write is
 * committed in the background with apply(), and an unknown id reads as false or null.
 */
package com.lanmenix.app.data.local

import android.content.Context

class ChatListPreferences(context: Context) {
    private val prefs = context.getSharedPreferences("lanmenix_chat_list_v21", Context.MODE_PRIVATE)
    fun pinned(id: String): Boolean = prefs.getBoolean("pin_${id}", false)
    fun setPinned(id: String, pinned: Boolean) { prefs.edit().putBoolean("pin_${id}", pinned).apply() }
    fun hidden(id: String): Boolean = prefs.getBoolean("hide_${id}", false)
    /**
     * Hiding only ever sets the flag to true; no method here clears it.
     */
    fun hide(id: String) { prefs.edit().putBoolean("hide_${id}", true).apply() }
    fun folder(id: String): String? = prefs.getString("folder_${id}", null)
    /**
     * Passing null removes the key, so folder() returns null again rather than an empty name.
     */
    fun setFolder(id: String, folder: String?) { prefs.edit().apply { if (folder == null) remove("folder_${id}") else putString("folder_${id}", folder) }.apply() }
    fun muted(id: String): Boolean = prefs.getBoolean("mute_${id}", false)
    fun setMuted(id: String, muted: Boolean) { prefs.edit().putBoolean("mute_${id}", muted).apply() }
}
