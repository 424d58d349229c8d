/*
 * Lays out a list of nodes as clickable circular badges on a rotating 3D sphere and lets the user
 * spin it by dragging. Four float states hold the angles and angular velocities, and two writers
 * share them: a coroutine loop applies inertia about every 16 ms while no drag is active, and the
 * drag handler sets the angles and velocities directly. Each change of yaw or pitch recomputes the
 * projected positions, which are sorted back to front. Each projected node is then drawn as a
 * Surface that is offset, sized, faded and z-ordered by its depth.
 */
package com.lanmenix.app.ui.screens.network

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.VerifiedUser
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.zIndex
import kotlinx.coroutines.delay
import kotlin.math.abs
import kotlin.math.cos
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * The node whose id is "lanmenix" is treated specially throughout: it gets a fixed start point, a
 * bigger badge and slightly bigger title text.
 */
@Composable
fun EnterpriseSphereCloud(
    nodes: List<EnterpriseNode>,
    modifier: Modifier = Modifier,
    onNodeClick: (EnterpriseNode) -> Unit
) {
    var yaw by remember { mutableFloatStateOf(0f) }
    // Angles are in radians. Pitch starts slightly tilted and is clamped to ±0.65 wherever it
    // changes.
    var pitch by remember { mutableFloatStateOf(-0.08f) }
    // Velocities are per loop tick, not per second. At one tick per 16 ms, 0.0014 is roughly 0.09
    // rad per second.
    var velocityYaw by remember { mutableFloatStateOf(0.0014f) }
    var velocityPitch by remember { mutableFloatStateOf(0f) }
    // dragging is also the key of the LaunchedEffect, so each drag start or end cancels and
    // restarts the loop.
    var dragging by remember { mutableStateOf(false) }

    // Inertial spin with damping; keeps a minimal idle rotation when not dragged.
    LaunchedEffect(dragging) {
        while (true) {
            if (!dragging) {
                yaw += velocityYaw
                pitch = (pitch + velocityPitch).coerceIn(-0.65f, 0.65f)
                // The damping is multiplicative. After 100 ticks, 0.992^100 leaves about 0.45 of
                // the yaw velocity.
                velocityYaw *= 0.992f
                velocityPitch *= 0.988f
                // Once the yaw speed falls below the floor, it is reset to a positive 0.00055.
                // Idle spin therefore always resumes in one direction, even after a fling the
                // other way. Pitch velocity has no floor and decays toward zero.
                if (abs(velocityYaw) < 0.00045f) velocityYaw = 0.00055f
            }
            // The spin speed depends on this interval, because the velocities are added once per
            // tick.
            delay(16)
        }
    }

    BoxWithConstraints(
        modifier = modifier.pointerInput(Unit) {
            // Drag deltas are normalised by the component size. A 10 px move on a 1000 px wide
            // view gives dx 0.01, adds 0.034 rad to yaw and leaves velocityYaw at 0.0012 for the
            // inertia loop after release.
            detectDragGestures(
                onDragStart = { dragging = true },
                onDragEnd = { dragging = false },
                onDragCancel = { dragging = false },
                onDrag = { change, dragAmount ->
                    change.consume()
                    val dx = dragAmount.x / size.width
                    val dy = dragAmount.y / size.height
                    yaw += dx * 3.4f
                    pitch = (pitch - dy * 2.5f).coerceIn(-0.65f, 0.65f)
                    velocityYaw = dx * 0.12f
                    velocityPitch = -dy * 0.08f
                }
            )
        }
    ) {
        val widthPx = constraints.maxWidth.toFloat()
        val heightPx = constraints.maxHeight.toFloat()
        // The radius is 40% of the smaller side, so the sphere fits. For example, 1000×800 px
        // gives a radius of 320 px centred at (500, 400).
        val radius = min(widthPx, heightPx) * 0.40f
        val centerX = widthPx / 2f
        val centerY = heightPx / 2f

        // yaw and pitch are keys here, so the whole list is recomputed and resorted on every
        // animation tick.
        val projected = remember(nodes, yaw, pitch, widthPx, heightPx) {
            nodes.mapIndexed { index, node ->
                // Fibonacci sphere distribution of the nodes
                val count = nodes.size.toFloat()
                // The golden angle is about 2.4 rad. Stepping theta by it per index scatters
                // successive nodes around the vertical axis.
                val goldenAngle = Math.PI * (3.0 - sqrt(5.0))
                // y runs from 1 for the first node to -1 for the last. A single node gets y = 0,
                // which avoids dividing by count - 1 = 0.
                val y = if (count > 1f) 1.0 - (index / (count - 1f)) * 2.0 else 0.0
                // The max guards against a tiny negative value from floating-point rounding near
                // the poles.
                val planeRadius = sqrt(max(0.0, 1.0 - y * y))
                val theta = goldenAngle * index
                var x = cos(theta).toFloat() * planeRadius.toFloat()
                var z = sin(theta).toFloat() * planeRadius.toFloat()
                var yy = y.toFloat()

                // The own node always sits in front of the sphere
                if (node.id == "lanmenix") {
                    x = 0f; yy = 0f; z = 1f
                }

                // Rotate around the vertical axis (yaw)
                val cosYaw = cos(yaw); val sinYaw = sin(yaw)
                val x1 = x * cosYaw + z * sinYaw
                val z1 = -x * sinYaw + z * cosYaw

                // Rotate around the horizontal axis (pitch)
                val cosPitch = cos(pitch); val sinPitch = sin(pitch)
                // Pitch is applied to the yaw-rotated z1, so the order of the two rotations
                // matters.
                val y1 = yy * cosPitch - z1 * sinPitch
                val z2 = yy * sinPitch + z1 * cosPitch

                // 0 at the back of the sphere, 1 at the front
                val front = (z2 + 1f) / 2f
                // With front between 0 and 1, scale spans 0.48 to 1.20 and alpha spans 0.38 to
                // 1.0. For example, z2 = 0 gives a scale of 0.84 and an alpha of 0.69. The final
                // sort by z draws back nodes first.
                ProjectedNode(
                    node = node,
                    x = centerX + x1 * radius,
                    y = centerY + y1 * radius,
                    z = z2,
                    scale = (0.48f + front * 0.72f).let { if (node.id == "lanmenix") it * 1.16f else it },
                    alpha = 0.38f + front * 0.62f
                )
            }.sortedBy { it.z }
        }

        projected.forEach { projectedNode ->
            val node = projectedNode.node
            val size = if (node.id == "lanmenix") 104.dp else 72.dp
            // sizePx is a Dp value: the base size times the depth scale. For example, 72.dp × 0.84
            // is about 60.5.dp.
            val sizePx = size * projectedNode.scale

            // zIndex is z + 1, which ranges from 0 to 2, so nearer badges overlap farther ones in
            // the same order as the sort.
            Surface(
                onClick = { onNodeClick(node) },
                modifier = Modifier
                    .offset {
                        // Half the scaled size is subtracted, converted to pixels in the offset's
                        // density scope, so that the badge centre lands on the projected point.
                        IntOffset(
                            (projectedNode.x - sizePx.toPx() / 2f).roundToInt(),
                            (projectedNode.y - sizePx.toPx() / 2f).roundToInt()
                        )
                    }
                    .size(sizePx)
                    .zIndex(projectedNode.z + 1f)
                    .graphicsLayer {
                        alpha = projectedNode.alpha
                        // The layer shadow shrinks with depth. It is set alongside the Surface's
                        // own 14.dp shadowElevation.
                        shadowElevation = 18.dp.toPx() * projectedNode.scale
                    },
                shape = CircleShape,
                color = Color.White,
                shadowElevation = 14.dp,
                border = BorderStroke(
                    if (node.active) 2.dp else 1.dp,
                    if (node.active) Color(0xFF43C7FF) else Color.White.copy(alpha = 0.72f)
                )
            ) {
                Column(
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 5.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                    verticalArrangement = Arrangement.Center
                ) {
                    // Only featured nodes show the verified icon, and they also get the heavier
                    // Black title weight below.
                    if (node.featured) {
                        Icon(
                            Icons.Outlined.VerifiedUser,
                            contentDescription = null,
                            tint = PrimaryBlue,
                            modifier = Modifier.size(13.dp)
                        )
                        Spacer(Modifier.height(1.dp))
                    }
                    // Titles and subtitles are capped at one line with an ellipsis, because the
                    // badge is only 72 to 104 dp across before scaling.
                    Text(
                        node.title,
                        color = TextThin,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = if (node.id == "lanmenix") 10.sp else 9.sp),
                        textAlign = TextAlign.Center,
                        fontWeight = if (node.featured) FontWeight.Black else FontWeight.Bold
                    )
                    Text(
                        node.subtitle,
                        color = MutedText,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                        style = MaterialTheme.typography.labelMedium.copy(fontSize = 8.sp),
                        textAlign = TextAlign.Center
                    )
                }
            }
        }
    }
}
