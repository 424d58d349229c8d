/*
 * Renders the profile tab as a navigation destination: the shared main-section scaffold with
 * Profile marked current, tab taps passed to nav.go with each tab's route, and a body from
 * MainSectionContent whose settings action goes to "settings".
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.ui.components.MainTab
import com.lanmenix.app.ui.screens.profile.ProfileScreen

internal class MainTabRoute(
    private val nav: NavHostController,
    private val invitationCount: MutableIntState,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(
        animatedScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // invitationCount is read through intValue during composition, so any change to the shared
        // counter recomposes this scaffold with the new count.
        MainSectionScaffold(
            current = MainTab.Profile,
            onTabSelected = { tab -> nav.go(tab.route) },
            invitationCount = invitationCount.intValue,
            content = MainSectionContent(nav = nav),
        )
    }
}

/** The profile tab's content: the profile, whose settings card opens the settings. */
internal fun MainSectionContent(nav: NavHostController): @Composable (PaddingValues) -> Unit = { padding ->
    ProfileScreen(padding, onOpenSettings = { nav.go("settings") })
}
