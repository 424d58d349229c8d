/*
 * Holds the string route for each navigation destination in one place. Segments in braces are path
 * arguments that a caller must replace with real values before navigating. The plain routes need
 * no arguments.
 */
package com.lanmenix.app.ui.navigation

object Routes {
    const val Login = "login"
    const val Chats = "chats"
    const val Invitations = "invitations"
    const val Security = "security"
    const val Profile = "profile"
    const val Settings = "settings"
    const val E2eeDevices = "e2ee_devices"
    const val NotificationSettings = "notification_settings"
    const val ChangePassword = "change_password"
    const val Colleagues = "colleagues"
    /**
     * A single path argument, type, chooses the kind of conversation to create.
     */
    const val CreateConversation = "create_conversation/{type}"
    const val ChatInfo = "chat_info/{chatId}"
    const val AddMembers = "add_members/{chatId}"
    const val E2eeChat = "e2ee_chat/{chatId}/{title}/{peerId}"
    const val NetworkSelection = "network_selection"
    const val AddCustomNetwork = "add_custom_network"
    const val Recovery = "e2ee_recovery"
    /**
     * Takes four path arguments, so navigation must supply chatId, title, type and role in this
     * order.
     */
    const val E2eeManaged = "e2ee_managed/{chatId}/{title}/{type}/{role}"
    const val ChatHistory = "chat_history/{chatId}/{title}/{role}"
}
