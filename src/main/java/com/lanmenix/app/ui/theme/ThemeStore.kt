/*
 * Persists the chosen theme as its code string in a private SharedPreferences file under the key
 * "theme".
 */
package com.lanmenix.app.ui.theme

import android.content.Context
import android.content.SharedPreferences

class ThemeStore(context: Context) {
    private val prefs: SharedPreferences = context.getSharedPreferences("lanmenix_theme", Context.MODE_PRIVATE)

    fun load(): AppTheme {
        val code = prefs.getString("theme", AppTheme.DARK.code) ?: AppTheme.DARK.code
        // A stored code that matches no entry falls back to DARK.
        return AppTheme.entries.firstOrNull { it.code == code } ?: AppTheme.DARK
    }

    fun save(value: AppTheme) {
        prefs.edit().putString("theme", value.code).apply()
    }
}
