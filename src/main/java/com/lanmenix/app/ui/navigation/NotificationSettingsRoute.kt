/*
 * Renders the notification settings destination by passing the stored baseUrl to
 * NotificationSettingsScreen and sending its back action to nav.backToChats.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.ui.screens.settings.NotificationSettingsScreen

/**
 * Both values are fixed at construction, so every composition of this route uses the same baseUrl
 * and controller.
 */
internal class NotificationSettingsRoute(
    private val baseUrl: String,
    private val nav: NavHostController,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        NotificationSettingsScreen(
            baseUrl = baseUrl,
            onBack = { nav.backToChats() },
        )
    }
}
