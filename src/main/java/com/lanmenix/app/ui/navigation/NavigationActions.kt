/*
 * Moves a NavHostController between routes without stacking duplicates, and builds the chat
 * screens' route strings, passing titles through Uri.encode so a slash in one cannot split the
 * path.
 */
package com.lanmenix.app.ui.navigation

import android.net.Uri
import androidx.navigation.NavHostController

internal fun NavHostController.go(route: String) {
    navigate(route) {
        launchSingleTop = true
        restoreState = true
    }
}

internal fun NavHostController.backToChats() {
    if (currentDestination?.route == "chats") return
    // popBackStack gives false when chats is not on the back stack, and then it is opened fresh.
    if (!popBackStack("chats", inclusive = false)) {
        navigate("chats") {
            launchSingleTop = true
        }
    }
}

internal fun chatRoute(chatId: String, title: String, mode: String) =
    "chat_history/$chatId/${Uri.encode(title)}/$mode"

internal fun e2eeRoute(chatId: String, title: String, peerId: String) =
    "e2ee_chat/$chatId/${Uri.encode(title)}/${Uri.encode(peerId)}"

internal fun managedE2eeRoute(chatId: String, title: String, chatType: String, mode: String) =
    "e2ee_managed/$chatId/${Uri.encode(title)}/${Uri.encode(chatType)}/${Uri.encode(mode)}"
