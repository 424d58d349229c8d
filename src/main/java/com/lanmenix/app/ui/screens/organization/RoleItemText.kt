package com.lanmenix.app.ui.screens.organization

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.lanmenix.app.data.api.dto.ChatMemberDto

/** One item of a participant's role menu: the role's name. */
@Composable
internal fun RoleItemText(role: String, member: ChatMemberDto) {
    Text(role)
}
