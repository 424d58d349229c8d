/*
 * Holds counts of restored messages and chats as a plain value.
 */
package com.lanmenix.app.data.recovery

data class RecoveryResult(val restoredMessages: Int, val restoredChats: Int)
