/*
 * Click handler that, when invoked, stores its fixed member in a shared state slot, marking it as
 * the removal target.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.ChatMemberDto

internal class RemoveMemberClick(
    private val member: ChatMemberDto,
    private val removeTarget: MutableState<ChatMemberDto?>,
) : () -> Unit {
    override fun invoke() {
        removeTarget.value = member
    }

}
