/*
 * Lists the two content views of a chat: messages and files.
 */
package com.lanmenix.app.ui.screens.chat

enum class ChatContentTab {
    Messages,
    Files
}
