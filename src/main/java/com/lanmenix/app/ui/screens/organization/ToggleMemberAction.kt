/*
 * When invoked, adds or removes one person's userId in the shared selected set.
 */
package com.lanmenix.app.ui.screens.organization

import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.OrganizationUserDto

private class ToggleMemberAction(
    private val active: Boolean,
    private val person: OrganizationUserDto,
    private val selected: MutableState<Set<String>>,
) : () -> Unit {
    override fun invoke(): Unit {
        // Active is fixed at construction, so this removes whenever it was true, even if the set
        // changed since.
        selected.value = if (active) {
            selected.value - person.userId
        } else {
            selected.value + person.userId
        }
    }
}
