package com.lanmenix.app

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import com.lanmenix.app.i18n.LanguageProvider
import com.lanmenix.app.ui.navigation.AppNavGraph
import com.lanmenix.app.ui.theme.AppTheme
import com.lanmenix.app.ui.theme.LocalAppTheme
import com.lanmenix.app.ui.theme.ThemeProvider

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            ThemeProvider {
                LanguageProvider {
                    val dark = when (LocalAppTheme.current) {
                        AppTheme.SYSTEM -> isSystemInDarkTheme()
                        AppTheme.DARK -> true
                        AppTheme.LIGHT -> false
                    }
                    MaterialTheme(colorScheme = if (dark) darkColorScheme() else lightColorScheme()) {
                        AppNavGraph()
                    }
                }
            }
        }
    }
}
