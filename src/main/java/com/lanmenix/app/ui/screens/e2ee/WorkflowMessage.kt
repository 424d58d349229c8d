/*
 * Pairs a message's server metadata with its decrypted content or error, plus flags changed in
 * place.
 */
package com.lanmenix.app.ui.screens.e2ee

import com.lanmenix.app.crypto.v1.E2eeContent
import com.lanmenix.app.data.api.dto.E2eeMessageDto

internal data class WorkflowMessage(
    val metadata: E2eeMessageDto,
    var content: E2eeContent?,
    var error: String?,
    var status: String = "delivered",
    var edited: Boolean = false,
    var deleted: Boolean = false,
    var pinned: Boolean = false,
    val reactions: MutableMap<String, MutableSet<String>> = mutableMapOf(),
)
