/*
 * Renders the chat history destination. It reads chatId, role and title from the back stack
 * entry's arguments and passes them, with the current realtime tick, to ChatHistoryScreen. Back
 * returns to the chat list through backToChats, and info opens the chat_info route for the same
 * id.
 */
package com.lanmenix.app.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.ui.screens.chat.ChatHistoryScreen

internal class AppNavGraphChatHistoryEntry(
    private val baseUrl: String,
    private val nav: NavHostController,
    private val realtimeTick: MutableIntState,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing chatId becomes an empty string rather than null, so the screen and the info
        // route still receive a value.
        val id = entry.arguments?.getString("chatId").orEmpty()
        val role = entry.arguments?.getString("role") ?: "member"
        // The title is URL-decoded before use; a missing or whitespace-only title falls back to
        // "Chat".
        val title = Uri.decode(entry.arguments?.getString("title").orEmpty()).ifBlank { "Chat" }
        // Reading intValue here subscribes this composition to the shared tick, so each change
        // recomposes the screen with the new value.
        val tick = realtimeTick.intValue
        ChatHistoryScreen(
            baseUrl = baseUrl,
            chatId = id,
            title = title,
            myRole = role,
            tick = tick,
            onBack = remember(nav) { { nav.backToChats() } },
            onInfo = remember(nav, id) { { nav.go("chat_info/$id") } },
        )
    }
}
