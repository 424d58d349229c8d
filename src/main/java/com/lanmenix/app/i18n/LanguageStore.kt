/*
 * Persists the chosen language code in private SharedPreferences.
 */
package com.lanmenix.app.i18n

import android.content.Context

class LanguageStore(context: Context) {
    private val preferences = context.getSharedPreferences("lanmenix_language", Context.MODE_PRIVATE)

    fun load(): AppLanguage {
        val code = preferences.getString("code", AppLanguage.EN.code)
        // A missing or unrecognized stored code falls back to EN.
        return AppLanguage.entries.firstOrNull { it.code == code } ?: AppLanguage.EN
    }

    fun save(language: AppLanguage) {
        // apply() writes in the background without blocking the caller.
        preferences.edit().putString("code", language.code).apply()
    }
}
