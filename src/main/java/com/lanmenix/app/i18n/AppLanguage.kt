/*
 * Keeps the chosen app language in Compose state, loaded from and saved through LanguageStore, and
 * exposes it to the UI via LocalLanguage; tr and localized choose one of three inline strings for
 * that language.
 */
package com.lanmenix.app.i18n

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

enum class AppLanguage(val code: String, val title: String) {
    EN("en", "English"),
    RU("ru", "Русский"),
    UZ("uz", "O‘zbek")
}

/**
 * Any read outside a LanguageProvider falls back to EN.
 */
val LocalLanguage = staticCompositionLocalOf { AppLanguage.EN }

@Composable
fun LanguageProvider(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val store = remember { LanguageStore(context) }
    var language by remember { mutableStateOf(store.load()) }
    // Set again on each recomposition, so code outside composition can read the current language
    // and ask to change it.
    LanguageControl.state = language
    // Keyed on store so the same lambda survives recompositions; assigning language recomposes the
    // tree and persists the choice.
    LanguageControl.set = remember(store) {
        { selectedLanguage: AppLanguage -> language = selectedLanguage; store.save(selectedLanguage) }
    }

    CompositionLocalProvider(LocalLanguage provides language) {
        content()
    }
}

fun tr(language: AppLanguage, english: String, russian: String, uzbek: String): String =
    when (language) {
        AppLanguage.EN -> english
        AppLanguage.RU -> russian
        AppLanguage.UZ -> uzbek
    }

@Composable
fun localized(english: String, russian: String, uzbek: String): String =
    tr(LocalLanguage.current, english, russian, uzbek)
