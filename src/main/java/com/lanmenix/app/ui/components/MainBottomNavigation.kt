/*
 * Draws the bottom bar with one item per MainTab entry, marks the current tab as selected and
 * reports taps through onTabSelected; a numeric badge appears on the Invites tab only while
 * invitationCount is above zero.
 */
package com.lanmenix.app.ui.components

import androidx.compose.material3.Badge
import androidx.compose.material3.BadgedBox
import androidx.compose.material3.Icon
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanmenix.app.ui.theme.LanmenixSurface

/** The main tabs; the invitations tab carries the pending invitation count while there are any. */
@Composable
fun MainBottomNavigation(current: MainTab, onTabSelected: (MainTab) -> Unit, invitationCount: Int) {
    NavigationBar(containerColor = LanmenixSurface) {
        // Items follow the declaration order of MainTab, so reordering the enum reorders the bar.
        MainTab.entries.forEach { tab ->
            NavigationBarItem(
                selected = tab == current,
                onClick = { onTabSelected(tab) },
                icon = {
                    BadgedBox(badge = { if (tab == MainTab.Invites && invitationCount > 0) Badge { Text("$invitationCount") } }) {
                        // No content description here; the label below the icon names the tab.
                        Icon(tab.icon, contentDescription = null)
                    }
                },
                label = { Text(tab.title) },
            )
        }
    }
}
