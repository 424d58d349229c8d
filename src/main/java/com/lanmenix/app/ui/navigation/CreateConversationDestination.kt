/*
 * Composable destination for creating a conversation. It reads the conversation type from the
 * route, and when creation succeeds it navigates to the route that managedE2eeRoute builds.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.screens.organization.CreateConversationScreen

internal class CreateConversationDestination(
    private val baseUrl: String,
    private val orgRepository: OrganizationRepository,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // When the type argument is absent it defaults to "group". The same value goes to the
        // screen and into the route built after creation.
        val type = entry.arguments?.getString("type") ?: "group"
        // onCreated gets the new id, its title and the current user's role from the screen. These
        // are combined with the type read here.
        CreateConversationScreen(
            baseUrl = baseUrl,
            type = type,
            repository = orgRepository,
            onBack = { nav.backToChats() },
            onCreated = { id, title, currentUserRole -> nav.go(managedE2eeRoute(id, title, type, currentUserRole)) }
        )
    }
}
