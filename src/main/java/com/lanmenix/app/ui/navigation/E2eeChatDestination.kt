/*
 * Composable destination for an end-to-end encrypted chat. It reads chatId, peerId and title from
 * the route and decodes the last two. The destination also reads a shared realtime tick counter,
 * which it passes to the screen.
 */
package com.lanmenix.app.ui.navigation

import android.net.Uri
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.ui.screens.e2ee.E2eeChatScreen

internal class E2eeChatDestination(
    private val baseUrl: String,
    private val nav: NavHostController,
    private val realtimeTick: MutableIntState,
) : @Composable (AnimatedContentScope, NavBackStackEntry) -> Unit {

    @Composable
    override fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        val chatId = entry.arguments?.getString("chatId").orEmpty()
        // peerId goes through Uri.decode, so percent-escapes such as %20 become plain characters.
        val peerId = Uri.decode(entry.arguments?.getString("peerId").orEmpty())
        // The title is decoded first and then checked. An empty or whitespace-only result falls
        // back to "Secure chat".
        val chatTitle = Uri.decode(entry.arguments?.getString("title").orEmpty()).ifBlank { "Secure chat" }
        // chatType and myRole are fixed to private and member here whatever the route holds.
        // Reading realtimeTick.intValue during composition makes this destination recompose each
        // time the tick changes.
        E2eeChatScreen(
            baseUrl = baseUrl,
            chatId = chatId,
            title = chatTitle,
            peerId = peerId,
            chatType = "private",
            myRole = "member",
            tick = realtimeTick.intValue,
            onBack = { nav.backToChats() }
        )
    }
}
