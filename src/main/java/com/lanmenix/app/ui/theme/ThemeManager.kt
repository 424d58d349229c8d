/*
 * Keeps the theme in Compose state seeded from ThemeStore, shares it downward through
 * LocalAppTheme, and mirrors the current value and a persisting setter into ThemeControl.
 */
package com.lanmenix.app.ui.theme

import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.platform.LocalContext

/**
 * Static local, so readers with no ThemeProvider above them get DARK.
 */
val LocalAppTheme = staticCompositionLocalOf { AppTheme.DARK }

// Runtime theme switching: starts from ThemeStore and provides the function that changes it
@Composable
fun ThemeProvider(content: @Composable () -> Unit) {
    val context = LocalContext.current
    val store = remember { ThemeStore(context) }
    val stateHolder = remember { mutableStateOf(store.load()) }
    ThemeControl.state = stateHolder.value
    // The setter updates state first, which recomposes this provider and refreshes
    // ThemeControl.state, then persists the choice.
    ThemeControl.set = remember(store) { { newTheme: AppTheme -> stateHolder.value = newTheme; store.save(newTheme) } }
    CompositionLocalProvider(LocalAppTheme provides stateHolder.value) {
        content()
    }
}
