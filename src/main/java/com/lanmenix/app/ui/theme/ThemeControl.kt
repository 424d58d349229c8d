package com.lanmenix.app.ui.theme

/**
 * Only ThemeProvider writes these. Until it composes, state is DARK and set does nothing.
 */
object ThemeControl {
    var state: AppTheme = AppTheme.DARK

    var set: (AppTheme) -> Unit = {}
}
