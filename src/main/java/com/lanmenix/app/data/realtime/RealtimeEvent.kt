/*
 * Event carrying a type string, optional chat and message ids, and raw text.
 */
package com.lanmenix.app.data.realtime

data class RealtimeEvent(
    val type: String,
    val chatId: String? = null,
    val messageId: String? = null,
    val raw: String = "",
)
