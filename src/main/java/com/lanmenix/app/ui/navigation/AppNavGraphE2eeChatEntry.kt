/*
 * Renders the secure group or channel destination. It reads chatId, title, type and role from the
 * entry's arguments and opens E2eeChatScreen with no peer. Title, type and role are URL-decoded
 * and fall back to "Secure group", "group" and "reader" when they are missing or blank.
 */
package com.lanmenix.app.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.ui.screens.e2ee.E2eeChatScreen

internal class AppNavGraphE2eeChatEntry(
    private val baseUrl: String,
    private val nav: NavHostController,
    private val realtimeTick: MutableIntState,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {
    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Unlike the other arguments, chatId is not decoded, and the info route reuses it as
        // given; it is empty when absent.
        val id = entry.arguments?.getString("chatId").orEmpty()
        val title = Uri.decode(entry.arguments?.getString("title").orEmpty()).ifBlank { "Secure group" }
        val type = Uri.decode(entry.arguments?.getString("type").orEmpty()).ifBlank { "group" }
        // Example: an argument of "" or "  " yields role "reader", so the screen always gets a
        // non-blank role.
        val role = Uri.decode(entry.arguments?.getString("role").orEmpty()).ifBlank { "reader" }
        E2eeChatScreen(
            baseUrl = baseUrl,
            chatId = id,
            title = title,
            peerId = null,
            chatType = type,
            myRole = role,
            tick = realtimeTick.intValue,
            onBack = remember(nav) { { nav.backToChats() } },
            onInfo = remember(nav, id) { { nav.go("chat_info/$id") } },
        )
    }
}
