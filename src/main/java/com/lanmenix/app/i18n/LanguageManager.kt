/*
 * Resolves Android string resources in the language from LocalLanguage rather than the device
 * locale, by building a context whose configuration carries that locale.
 */
package com.lanmenix.app.i18n

import android.content.Context
import android.content.res.Configuration
import androidx.compose.runtime.Composable
import androidx.compose.ui.platform.LocalContext
import java.util.Locale

fun Context.localizedContext(language: AppLanguage): Context {
    val configuration = Configuration(resources.configuration)
    configuration.setLocale(Locale.forLanguageTag(language.code))
    return createConfigurationContext(configuration)
}

@Composable
fun localizedString(id: Int, vararg formatArgs: Any): String {
    // A new configuration context is created on every call.
    val context = LocalContext.current.localizedContext(LocalLanguage.current)
    return if (formatArgs.isEmpty()) context.getString(id) else context.getString(id, *formatArgs)
}
