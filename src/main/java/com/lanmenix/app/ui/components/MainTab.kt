/*
 * Defines the four main tabs, each pairing a route string with its display title and outlined
 * icon; the route strings equal the matching constants in Routes.
 */
package com.lanmenix.app.ui.components

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.PersonOutline
import androidx.compose.material.icons.outlined.Security
import androidx.compose.material.icons.outlined.Send
import androidx.compose.ui.graphics.vector.ImageVector

enum class MainTab(val route: String, val title: String, val icon: ImageVector) {
    Chats("chats", "Chats", Icons.Outlined.ChatBubbleOutline),
    /**
     * The route here is "invitations", matching Routes.Invitations rather than the tab's own name.
     */
    Invites("invitations", "Invites", Icons.Outlined.Send),
    Security("security", "Security", Icons.Outlined.Security),
    Profile("profile", "Profile", Icons.Outlined.PersonOutline)
}
