/*
 * Shows the password-change screen as a navigation destination, handing it the server base URL and
 * leaving for the chats destination when the change succeeds.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.ui.screens.security.ChangePasswordScreen

/** Password change. */
internal class ChangePasswordRoute(
    private val baseUrl: String,
    private val nav: NavHostController,
) {
    @Composable operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Success calls backToChats on the shared controller instead of popping one entry.
        ChangePasswordScreen(
            baseUrl = baseUrl,
            onSuccess = { nav.backToChats() },
        )
    }
}
