/*
 * Renders the settings destination and maps each SettingsScreen action to a navigation step: back
 * goes through nav.backToChats, three sub-pages open by route name through nav.go, and logout
 * clears stored credentials, forgets the selected network and restarts at network selection.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.screens.settings.SettingsScreen

internal class SettingsRoute(
    private val nav: NavHostController,
    private val storage: SecureTokenStorage,
    private val selectedNetwork: MutableState<NetworkDto?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Logout clears storage and selectedNetwork before it navigates, so network selection is
        // reached with both already reset.
        SettingsScreen(
            onBack = { nav.backToChats() },
            onOpenNotifications = { nav.go("notification_settings") },
            onOpenSecurity = { nav.go("security") },
            onOpenChangePassword = { nav.go("change_password") },
            onLogout = {
                storage.clear()
                selectedNetwork.value = null
                // Clear the whole back stack so the user cannot navigate back after logging out.
                nav.navigate("network_selection") {
                    popUpTo(0) { inclusive = true }
                }
            },
        )
    }
}
