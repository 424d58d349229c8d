/*
 * Composable destination for the chat info screen of the chatId route argument. It can go back to
 * the chats or on to the add-members route for the same chat.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.screens.organization.ChatInfoScreen

internal class ChatInfoDestination(
    private val baseUrl: String,
    private val orgRepository: OrganizationRepository,
    private val nav: NavHostController
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // An absent chatId becomes an empty string. The same value is used for the screen and for
        // the add-members route.
        val chatId = entry.arguments?.getString("chatId").orEmpty()
        // onAddMembers builds its route from this entry's chatId, so chat 42 leads to
        // add_members/42.
        ChatInfoScreen(
            baseUrl = baseUrl,
            chatId = chatId,
            repository = orgRepository,
            onBack = { nav.backToChats() },
            onAddMembers = { nav.go("add_members/$chatId") }
        )
    }
}
