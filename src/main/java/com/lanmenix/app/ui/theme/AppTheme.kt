package com.lanmenix.app.ui.theme

/**
 * Each code is persisted by ThemeStore. Renaming a code makes saved choices fall back to DARK.
 */
enum class AppTheme(val code: String) {
    SYSTEM("system"),
    LIGHT("light"),
    DARK("dark")
}
