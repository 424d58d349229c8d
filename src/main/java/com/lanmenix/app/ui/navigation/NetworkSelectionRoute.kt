/*
 * Shows the network picker. The chosen network is recorded in the shared selectedNetwork state and
 * in secure storage, and the flow then moves on to the login destination.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.screens.network.NetworkSelectionScreen

/** Network selection: saves the choice and goes on to sign-in. */
internal class NetworkSelectionRoute(
    private val storage: SecureTokenStorage,
    private val nav: NavHostController,
    private val selectedNetwork: MutableState<NetworkDto?>,
) {
    @Composable operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Both the shared state and storage are written before navigating to login. The
        // custom-network option only navigates and saves nothing.
        NetworkSelectionScreen(
            onContinue = { network ->
                selectedNetwork.value = network
                storage.saveNetwork(network)
                nav.go("login")
            },
            onAddCustomNetwork = { nav.go("add_custom_network") },
        )
    }
}
