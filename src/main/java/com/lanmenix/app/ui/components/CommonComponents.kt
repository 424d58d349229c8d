package com.lanmenix.app.ui.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Shield
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.lanmenix.app.ui.theme.LanmenixBlue
import com.lanmenix.app.ui.theme.LanmenixSurface
import com.lanmenix.app.ui.theme.LanmenixTextPrimary
import com.lanmenix.app.ui.theme.LanmenixTextSecondary

@Composable
fun SectionHeader(title: String, subtitle: String, modifier: Modifier = Modifier) {
    Column(modifier) {
        Text(title, style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
        Text(subtitle, color = LanmenixTextSecondary, style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * A tappable row card: icon, title, subtitle and an optional detail line, a trailing slot and
 * content below. A danger colour tints the icon and the border.
 */
@Composable
fun SecureCard(
    title: String? = null,
    icon: ImageVector? = null,
    subtitle: String? = null,
    detail: String? = null,
    trailing: (@Composable () -> Unit)? = null,
    modifier: Modifier = Modifier,
    danger: Color? = null,
    onClick: (() -> Unit)? = null,
    content: (@Composable ColumnScope.() -> Unit)? = null,
) {
    Surface(
        modifier = modifier.fillMaxWidth().let { if (onClick != null) it.clickable(onClick = onClick) else it },
        shape = RoundedCornerShape(18.dp),
        color = LanmenixSurface,
        contentColor = LanmenixTextPrimary,
        border = BorderStroke(1.dp, danger ?: LanmenixBlue.copy(alpha = 0.25f)),
    ) {
        Column(Modifier.padding(16.dp)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                if (icon != null) {
                    Icon(icon, contentDescription = null, tint = danger ?: LanmenixBlue, modifier = Modifier.size(26.dp))
                    Spacer(Modifier.width(14.dp))
                }
                Column(Modifier.weight(1f)) {
                    if (!title.isNullOrEmpty()) Text(title, fontWeight = FontWeight.SemiBold)
                    if (!subtitle.isNullOrEmpty()) Text(subtitle, color = LanmenixTextSecondary, style = MaterialTheme.typography.bodyMedium)
                    if (!detail.isNullOrEmpty()) Text(detail, color = LanmenixTextSecondary, style = MaterialTheme.typography.bodySmall)
                }
                trailing?.invoke()
            }
            if (content != null) {
                Spacer(Modifier.height(10.dp))
                content()
            }
        }
    }
}

@Composable
fun StatusChip(text: String, active: Boolean = false) {
    Surface(
        shape = RoundedCornerShape(50),
        color = if (active) LanmenixBlue.copy(alpha = 0.18f) else LanmenixSurface,
        contentColor = if (active) LanmenixBlue else LanmenixTextSecondary,
        border = BorderStroke(1.dp, if (active) LanmenixBlue else LanmenixTextSecondary.copy(alpha = 0.4f)),
    ) {
        Text(text, Modifier.padding(horizontal = 10.dp, vertical = 4.dp), style = MaterialTheme.typography.labelMedium)
    }
}

@Composable
fun EmptyState(title: String, body: String, icon: ImageVector? = null, modifier: Modifier = Modifier) {
    Box(modifier.padding(24.dp), contentAlignment = Alignment.Center) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(8.dp)) {
            if (icon != null) Icon(icon, contentDescription = null, tint = LanmenixBlue, modifier = Modifier.size(42.dp))
            Text(title, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(body, color = LanmenixTextSecondary, style = MaterialTheme.typography.bodyMedium)
        }
    }
}

@Composable
fun PrimaryBlueButton(text: String, onClick: () -> Unit, enabled: Boolean = true) {
    Button(
        onClick = onClick,
        enabled = enabled,
        modifier = Modifier.fillMaxWidth().height(52.dp),
        colors = ButtonDefaults.buttonColors(containerColor = LanmenixBlue, contentColor = Color.White),
    ) { Text(text, fontWeight = FontWeight.SemiBold) }
}

@Composable
fun MetadataText(text: String) {
    Text(text, color = LanmenixTextSecondary, style = MaterialTheme.typography.labelSmall)
}

/** The shield mark, with the product name beside it when showName is true. */
@Composable
fun LanmenixLogo(modifier: Modifier = Modifier, showName: Boolean = true) {
    Row(modifier, verticalAlignment = Alignment.CenterVertically) {
        Icon(Icons.Outlined.Shield, contentDescription = null, tint = LanmenixBlue, modifier = Modifier.size(28.dp))
        if (showName) {
            Spacer(Modifier.width(8.dp))
            Text("LANMENIX", fontWeight = FontWeight.Black, style = MaterialTheme.typography.titleMedium)
        }
    }
}

@Composable
fun RoleBadge(role: String?) {
    StatusChip(role ?: "member", active = role == "owner" || role == "admin")
}

@Composable
fun LanmenixPanel(modifier: Modifier = Modifier, content: @Composable ColumnScope.() -> Unit) {
    Surface(
        modifier = modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = LanmenixSurface,
        contentColor = LanmenixTextPrimary,
    ) {
        Column(Modifier.padding(16.dp), content = content)
    }
}
