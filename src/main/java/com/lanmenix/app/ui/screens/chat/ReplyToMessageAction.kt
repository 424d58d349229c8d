package com.lanmenix.app.ui.screens.chat

import androidx.compose.runtime.MutableState

import com.lanmenix.app.data.api.dto.MessageDto

/**
 * Acts as a no-argument callback that records its message in the shared reply-target state and
 * then clears the action target; no reply is sent here.
 */
internal class ReplyToMessageAction(
    private val message: MessageDto,
    private val replyTargetState: MutableState<MessageDto?>,
    private val actionTargetState: MutableState<MessageDto?>
) : () -> Unit {
    override fun invoke() {
        replyTargetState.value = message
        actionTargetState.value = null
    }
}
