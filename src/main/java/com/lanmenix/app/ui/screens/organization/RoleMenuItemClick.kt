/*
 * Click handler for one role menu item. It clears the open-menu state and launches
 * changeMemberRole for its member and candidate role, passing along the saving, error and details
 * state slots.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.ChatDetailsDto
import com.lanmenix.app.data.api.dto.ChatMemberDto
import com.lanmenix.app.data.repository.OrganizationRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

internal class RoleMenuItemClick(
    private val scope: CoroutineScope,
    private val roleMenuFor: MutableState<String?>,
    private val saving: MutableState<Boolean>,
    private val error: MutableState<String?>,
    private val repository: OrganizationRepository,
    private val baseUrl: String,
    private val chatId: String,
    private val member: ChatMemberDto,
    private val candidate: String,
    private val details: MutableState<ChatDetailsDto?>,
) : () -> Unit {
    override fun invoke() {
        // This runs synchronously before the coroutine starts, so clearing the menu state does not
        // wait for the role change.
        roleMenuFor.value = null
        // launch returns at once. The work belongs to scope and is cancelled with it.
        scope.launch { changeMemberRole(saving, error, repository, baseUrl, chatId, member, candidate, details) }
    }

}
