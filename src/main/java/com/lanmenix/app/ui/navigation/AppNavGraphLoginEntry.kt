/*
 * Renders the login destination for the currently selected network and routes its two outcomes. A
 * successful login moves to the chats list, and a change-network request returns to network
 * selection. The selected network is read from shared state on each composition.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.ui.screens.auth.LoginScreen

internal class AppNavGraphLoginEntry(
    private val nav: NavHostController,
    private val selectedNetwork: MutableState<NetworkDto?>,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // If no network was selected, login runs against NetworkDto.Demo.
        val network = selectedNetwork.value ?: NetworkDto.Demo
        LoginScreen(
            network = network,
            onLoginSuccess = remember(nav) {
                {
                    nav.navigate("chats") {
                        // Popping up to network_selection inclusively removes it and everything
                        // above it, including login, so pressing back on chats does not return to
                        // those screens.
                        popUpTo("network_selection") { inclusive = true }
                    }
                }
            },
            onChangeNetwork = remember(nav) { { nav.go("network_selection") } },
        )
    }
}
