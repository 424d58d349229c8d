/*
 * Builds the role choices for one member inside a Compose dropdown menu. The role list depends on
 * the chat type, and each role becomes a menu item. Each item's click handler is a remembered
 * RoleMenuItemClick that shares the menu, saving, error and details state slots with the caller.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.lanmenix.app.data.api.dto.ChatDetailsDto
import com.lanmenix.app.data.api.dto.ChatMemberDto
import com.lanmenix.app.data.repository.OrganizationRepository
import kotlinx.coroutines.CoroutineScope

internal class RoleDropdownContent(
    private val info: ChatDetailsDto,
    private val member: ChatMemberDto,
    private val scope: CoroutineScope,
    private val repository: OrganizationRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val roleMenuFor: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val details: MutableState<ChatDetailsDto?>,
) : @Composable (ColumnScope) -> Unit {
    @Composable
    override fun invoke(menuScope: ColumnScope) {
        // Channels offer no plain "member" role.
        val roles = if (info.type == "channel") listOf("admin", "reader") else listOf("admin", "member", "reader")
        for (role in roles) {
            // Choosing the member's current role would change nothing, so that item is disabled;
            // for example, a reader in a non-channel chat has only admin and member enabled.
            val enabled = role != member.role
            DropdownMenuItem(
                text = { RoleItemText(role, member) },
                onClick = remember(
                    scope,
                    repository,
                    baseUrl,
                    chatId,
                    member,
                    role
                ) { RoleMenuItemClick(scope, roleMenuFor, saving, error, repository, baseUrl, chatId, member, role, details) },
                enabled = enabled,
            )
        }
    }

}
