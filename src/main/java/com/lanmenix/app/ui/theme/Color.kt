/*
 * The app's fixed colours as ARGB Compose values. Screens such as the encrypted chat import them
 * directly for backgrounds, bubbles and text.
 */
package com.lanmenix.app.ui.theme

import androidx.compose.ui.graphics.Color

val LanmenixBlack = Color(0xFF05080F)
val LanmenixBlue = Color(0xFF2F8CFF)
val LanmenixSurface = Color(0xFF111A2B)
val LanmenixSurfaceAlt = Color(0xFF1A2740)
val LanmenixPrivateSurface = Color(0xFF0F2238)
val LanmenixDanger = Color(0xFFFF5A5F)
val LanmenixTextPrimary = Color(0xFFF2F6FC)
val LanmenixTextSecondary = Color(0xFFA9B6CA)
val LanmenixTextMuted = Color(0xFF7C8AA0)
