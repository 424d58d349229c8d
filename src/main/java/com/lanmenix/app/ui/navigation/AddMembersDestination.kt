/*
 * Composable navigation destination that takes the chatId route argument and shows the add-members
 * screen for that chat. The base URL and organization repository are passed through, and back goes
 * to backToChats.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.screens.organization.AddMembersScreen

internal class AddMembersDestination(
    private val baseUrl: String,
    private val orgRepository: OrganizationRepository,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing argument bundle or chatId gives an empty string, not null, so the screen
        // always gets a non-null id.
        val chatId = entry.arguments?.getString("chatId").orEmpty()
        AddMembersScreen(
            baseUrl = baseUrl,
            chatId = chatId,
            repository = orgRepository,
            onBack = { nav.backToChats() }
        )
    }
}
