package com.lanmenix.app.ui.screens.network

import androidx.annotation.DrawableRes
import androidx.compose.ui.graphics.Color

/** One organisation on the sphere; only active nodes open a network, the custom one opens the URL form. */
data class EnterpriseNode(
    val id: String,
    val title: String,
    @DrawableRes val logo: Int,
    val active: Boolean = false,
    val isCustom: Boolean = false,
    val featured: Boolean = false,
    val subtitle: String = "",
)

/** A node placed on screen for one frame: position, depth (z, -1 back to 1 front), scale and alpha. */
data class ProjectedNode(
    val node: EnterpriseNode,
    val x: Float,
    val y: Float,
    val z: Float,
    val scale: Float,
    val alpha: Float,
)

internal val PrimaryBlue = Color(0xFF1565D8)
internal val TextThin = Color(0xFF08224D)
internal val MutedText = Color(0xFF5A6B85)
