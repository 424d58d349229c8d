/*
 * A no-argument callback that puts its fixed message into the shared action-target state each time
 * it is called.
 */
package com.lanmenix.app.ui.screens.chat

import androidx.compose.runtime.MutableState
import com.lanmenix.app.data.api.dto.MessageDto

internal class ActionTargetSetter(
    private val message: MessageDto,
    private val actionTarget: MutableState<MessageDto?>,
) : () -> Unit {
    override fun invoke() {
        actionTarget.value = message
    }
}
