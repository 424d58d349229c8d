/*
 * Draws a round chat avatar from a loaded picture, or falls back to an icon or initials. The
 * remembered bitmap starts as null, and the LaunchedEffect fills it using the same three keys.
 * When it is set, the Box recomposes and shows the image. A chat flagged with its own avatar loads
 * by chatId. A private chat without one loads the peer user's avatar instead.
 */
package com.lanmenix.app.ui.components

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Campaign
import androidx.compose.material.icons.outlined.ChatBubbleOutline
import androidx.compose.material.icons.outlined.Group
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Dp
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixSurface

@Composable
fun ChatAvatar(
    repository: OrganizationRepository,
    baseUrl: String,
    chatId: String,
    chatType: String,
    hasAvatar: Boolean,
    size: Dp,
    modifier: Modifier = Modifier,
    title: String = "",
    peerUserId: String? = null
) {
    // Keying remember on these values resets bitmap to null when any of them changes, so the old
    // chat's picture is not kept while the new load runs.
    var bitmap by remember(chatId, hasAvatar, peerUserId) { mutableStateOf<Bitmap?>(null) }

    LaunchedEffect(chatId, hasAvatar, peerUserId) {
        bitmap = if (hasAvatar) {
            // runCatching turns any load failure into null, which leads to the icon or initials
            // fallback.
            runCatching { repository.loadAvatar(baseUrl, chatId) }.getOrNull()
        } else if (chatType.equals("private", ignoreCase = true) && !peerUserId.isNullOrBlank()) {
            runCatching { repository.loadUserAvatar(baseUrl, peerUserId) }.getOrNull()
        } else {
            null
        }
    }

    Box(
        modifier = modifier
            .size(size)
            .clip(CircleShape)
            .background(LanmenixSurface),
        contentAlignment = Alignment.Center
    ) {
        // Copying the delegated state into a local val lets the null check smart-cast it for the
        // Image call.
        val local = bitmap
        if (local != null) {
            Image(
                bitmap = local.asImageBitmap(),
                contentDescription = "Chat avatar",
                modifier = Modifier.size(size),
                contentScale = ContentScale.Crop
            )
        } else {
            // Lowercasing lets "Channel" or "GROUP" match the same icons.
            when (chatType.lowercase()) {
                "channel" -> Icon(Icons.Outlined.Campaign, contentDescription = null, tint = LanmenixBlue)
                "group" -> Icon(Icons.Outlined.Group, contentDescription = null, tint = LanmenixBlue)
                else -> {
                    // Trim and filter drop the empty pieces a split can yield; for example, " ada
                    // lovelace byron" becomes "AL" and "bob" becomes "B".
                    val initials = title
                        .trim()
                        .split(Regex("\\s+"))
                        .filter { it.isNotBlank() }
                        .take(2)
                        .mapNotNull { it.firstOrNull()?.uppercaseChar() }
                        .joinToString("")
                    if (initials.isNotBlank()) {
                        Text(text = initials, color = Color.White, fontWeight = FontWeight.Bold)
                    } else {
                        // A blank or whitespace-only title yields no initials and shows the
                        // generic bubble icon.
                        Icon(Icons.Outlined.ChatBubbleOutline, contentDescription = null, tint = LanmenixBlue)
                    }
                }
            }
        }
    }
}
