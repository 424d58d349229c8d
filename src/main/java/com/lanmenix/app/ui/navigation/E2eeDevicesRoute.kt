/*
 * Shows the E2EE device list and returns toward the security destination when the user backs out.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.ui.screens.e2ee_devices.E2eeDevicesScreen

/** E2EE devices. */
internal class E2eeDevicesRoute(
    private val baseUrl: String,
    private val nav: NavHostController,
) {
    @Composable operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // popBackStack returns false when "security" is not on the back stack, and in that case
        // the security destination is navigated to instead.
        E2eeDevicesScreen(
            baseUrl = baseUrl,
            onBack = { if (!nav.popBackStack("security", inclusive = false)) nav.go("security") },
        )
    }
}
