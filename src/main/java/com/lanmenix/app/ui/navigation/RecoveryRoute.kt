/*
 * Shows the recovery screen, with the server base URL, as a navigation destination.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.ui.screens.recovery.RecoveryScreen

/** The recovery screen. */
internal class RecoveryRoute(
    private val baseUrl: String,
    private val nav: NavHostController,
) {
    @Composable operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // If there is no entry to pop back to, popBackStack returns false and the chats
        // destination is used instead.
        RecoveryScreen(
            baseUrl = baseUrl,
            onBack = { if (!nav.popBackStack()) nav.backToChats() },
        )
    }
}
