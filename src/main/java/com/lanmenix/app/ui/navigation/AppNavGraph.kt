package com.lanmenix.app.ui.navigation

import android.net.Uri
import androidx.activity.compose.BackHandler
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.Scaffold
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavType
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.components.MainTab
import com.lanmenix.app.ui.theme.LanmenixBlack

@Composable
public fun AppNavGraph() {
    val context = LocalContext.current
    val storage = remember { SecureTokenStorage(context) }
    val nav = rememberNavController()
    val selectedNetwork = remember { mutableStateOf(storage.selectedNetwork()) }
    // Falls back to the demo server so the effects and screens below always get a non-null URL,
    // even before a network is chosen.
    val serverUrl = selectedNetwork.value?.serverUrl ?: NetworkDto.Demo.serverUrl
    // Only a signed-in user with a chosen network starts on chats; missing either one starts on
    // network selection.
    // The realtime tick the screens refresh on (the realtime connection that raises it is restored
    // with sign-in).
    val realtimeTick = remember { mutableIntStateOf(0) }
    val startDestination = if (storage.isSignedIn() && selectedNetwork.value != null) "chats" else "network_selection"
    // While signed in, system back always returns to chats instead of popping one screen. When
    // signed out, the default back behaviour applies.
    BackHandler(enabled = storage.isSignedIn()) {
        nav.backToChats()
    }

    NavHost(navController = nav, startDestination = startDestination) {
        composable("network_selection") { with(NetworkSelectionRoute(storage, nav, selectedNetwork)) { invoke(it) } }
        composable("add_custom_network") { AddCustomNetworkDestination(storage, nav, selectedNetwork).invoke(this, it) }
        composable("login") {}
        // "role" is filled by position from chatRoute's mode.
        composable("chat_history/{chatId}/{title}/{role}", arguments = listOf(
            navArgument("chatId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
            navArgument("role") { type = NavType.StringType },
        )) {
            AppNavGraphChatHistoryEntry(serverUrl, nav, realtimeTick).invoke(this, it)
        }
    }
}
