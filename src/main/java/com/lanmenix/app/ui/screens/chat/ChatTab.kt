/*
 * File-private enum with the same two values as ChatContentTab.
 */
package com.lanmenix.app.ui.screens.chat

private enum class ChatTab { Messages, Files }
