/*
 * Shared visual pieces for the commercial screens: a color palette, an animated canvas background,
 * a full-screen loading overlay and a rounded panel container. The background keeps one looping
 * phase value from an infinite transition. Each frame it draws a radial gradient, 72 drifting dots
 * and 4 concentric rings from that phase. The overlay and the panel hold no state of their own and
 * draw with the palette colors. The panel lays out the caller's content in a padded Column.
 */
package com.lanmenix.app.ui.commercial

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.tween
import androidx.compose.animation.core.LinearEasing
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.unit.dp
import kotlin.math.sin

val EnterpriseNavy = Color(0xFF020814)
val EnterprisePanel = Color(0xE60A1424)
val EnterpriseBlue = Color(0xFF1E88FF)
val EnterpriseCyan = Color(0xFF58D8FF)
val EnterpriseText = Color(0xFFF5FAFF)
val EnterpriseMuted = Color(0xFF91A8C5)

@Composable
fun AnimatedEnterpriseBackground(modifier: Modifier = Modifier) {
    // The phase rises linearly from 0 to 1 over 18,000 ms and then restarts, and every dot
    // position below is derived from it.
    val transition = rememberInfiniteTransition(label = "enterpriseBackground")
    val phase by transition.animateFloat(
        initialValue = 0f,
        targetValue = 1f,
        animationSpec = infiniteRepeatable(animation = tween(18_000, easing = LinearEasing)),
        label = "phase",
    )

    Canvas(
        modifier = modifier
            .background(EnterpriseNavy),
    ) {
        drawRect(
            brush = Brush.radialGradient(
                colors = listOf(Color(0xFF07366D), Color(0xFF03152E), EnterpriseNavy),
                center = Offset(size.width * 0.50f, size.height * 0.48f),
                radius = size.maxDimension * 0.78f,
            ),
        )

        // Drifting dots: horizontal scroll with the phase, vertical sine wobble wrapped to the canvas height.
        repeat(72) { index ->
            val x = ((index * 83.17f + phase * size.width * (0.15f + (index % 4) * 0.03f)) % size.width)
            // Each dot's x starts at index * 83.17 and moves by a share of the width per cycle
            // that depends on index % 4: index 5 gives 0.15 + 1 * 0.03 = 0.18 of the width.
            val baseY = ((index * 137.43f) % size.height)
            // Adding the index to the sine argument gives each dot its own wobble offset, so the
            // dots do not rise and fall together.
            val wave = sin(phase * 6.283f + index) * 24f
            // The height is added before the modulo because Kotlin's % keeps the sign of a
            // negative left side: with baseY 10, wave -20 and height 800, the result is 790 rather
            // than -10.
            val y = (baseY + wave + size.height) % size.height
            // Radius cycles through five sizes from 0.7 to 2.1 px as index % 5 goes from 0 to 4,
            // and alpha runs from 0.12 to 0.24 by index % 4.
            val dot = 0.7f + (index % 5) * 0.35f
            drawCircle(Color.White.copy(alpha = 0.12f + (index % 4) * 0.04f), radius = dot, center = Offset(x, y))
        }

        // Each outer ring is larger and fainter: alpha goes 0.10, 0.085, 0.07, 0.055 and radius
        // goes from 0.28 to 0.58 of the shorter canvas side.
        repeat(4) { ring ->
            drawCircle(
                color = EnterpriseBlue.copy(alpha = 0.10f - ring * 0.015f),
                center = Offset(size.width * 0.50f, size.height * 0.52f),
                radius = size.minDimension * (0.28f + ring * 0.10f),
                style = Stroke(width = 1.dp.toPx()),
            )
        }
    }
}

@Composable
fun EnterpriseLoadingOverlay(
    visible: Boolean,
    title: String,
    subtitle: String,
) {
    // When not visible, nothing is emitted, so callers can keep the call in place and toggle the
    // flag.
    if (!visible) return
    Surface(
        modifier = Modifier.fillMaxSize(),
        color = Color.Black.copy(alpha = 0.76f),
    ) {
        Column(
            modifier = Modifier.fillMaxSize().padding(32.dp),
            verticalArrangement = Arrangement.Center,
            horizontalAlignment = Alignment.Start,
        ) {
            // No progress value is passed, so the indicator runs indeterminate.
            LinearProgressIndicator(
                modifier = Modifier.fillMaxWidth(),
                color = EnterpriseCyan,
                trackColor = Color.White.copy(alpha = 0.12f),
            )
            Spacer(Modifier.height(24.dp))
            Text(title, color = EnterpriseText, style = MaterialTheme.typography.headlineSmall)
            Spacer(Modifier.height(8.dp))
            Text(subtitle, color = EnterpriseMuted, style = MaterialTheme.typography.bodyLarge)
        }
    }
}

@Composable
fun EnterprisePanel(
    modifier: Modifier = Modifier,
    content: @Composable ColumnScope.() -> Unit,
) {
    // Inside this function, color = EnterprisePanel resolves to the Color value of the same name,
    // not to this composable.
    Surface(
        modifier = modifier,
        shape = RoundedCornerShape(28.dp),
        color = EnterprisePanel,
        contentColor = EnterpriseText,
        tonalElevation = 8.dp,
        shadowElevation = 18.dp,
        border = BorderStroke(1.dp, EnterpriseBlue.copy(alpha = 0.35f)),
    ) {
        Column(modifier = Modifier.padding(22.dp), content = content)
    }
}
