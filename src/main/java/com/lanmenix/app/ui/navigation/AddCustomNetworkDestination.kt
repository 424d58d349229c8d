/*
 * Wraps the custom-network screen as a composable navigation destination. Saving a network puts it
 * in the shared selection state and in secure storage, then goes to login. Cancelling clears the
 * selection and returns to network selection.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.screens.network.AddCustomNetworkScreen

internal class AddCustomNetworkDestination(
    private val storage: SecureTokenStorage,
    private val nav: NavHostController,
    private val selectedNetwork: MutableState<NetworkDto?>
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // On save, the selection and storage are updated before navigating. Cancel sets the
        // selection back to null.
        AddCustomNetworkScreen(
            onSave = { network ->
                selectedNetwork.value = network
                storage.saveNetwork(network)
                nav.go("login")
            },
            onCancel = {
                selectedNetwork.value = null
                nav.navigate("network_selection") {
                    // Keeps the network_selection entry itself and pops only the entries above it.
                    popUpTo("network_selection") { inclusive = false }
                    // Stops a second network_selection copy from being pushed if one is already on
                    // top.
                    launchSingleTop = true
                }
            }
        )
    }
}
