/*
 * Clears the shared action-target state to null when invoked, so no message remains selected for
 * the action callbacks.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.lanmenix.app.data.api.dto.MessageDto

internal class ClearActionTargetAction(
    private val actionTargetState: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        actionTargetState.value = null
    }
}
