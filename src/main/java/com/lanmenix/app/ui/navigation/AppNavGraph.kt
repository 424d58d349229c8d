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
import com.lanmenix.app.data.realtime.RealtimeManager
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.notifications.PushRegistration
import com.lanmenix.app.ui.components.MainBottomNavigation
import com.lanmenix.app.ui.components.MainTab
import com.lanmenix.app.ui.theme.LanmenixBlack

@Composable
public fun AppNavGraph() {
    val context = LocalContext.current
    val appScope = rememberCoroutineScope()
    val storage = remember { SecureTokenStorage(context) }
    val orgRepository = remember { OrganizationRepository(context, storage) }
    val nav = rememberNavController()
    var selectedNetwork by remember { mutableStateOf(storage.selectedNetwork()) }
    // Falls back to the demo server so the effects and screens below always get a non-null URL,
    // even before a network is chosen.
    val serverUrl = selectedNetwork?.serverUrl ?: NetworkDto.demo.serverUrl
    // Only a signed-in user with a chosen network starts on chats; missing either one starts on
    // network selection.
    val startDestination = if (storage.isSignedIn() && selectedNetwork != null) "chats" else "network_selection"
    val realtime = remember { RealtimeManager(storage) }
    var realtimeTick by remember { mutableIntStateOf(0) }
    var invitationCount by remember { mutableIntStateOf(0) }
    // Read on every recomposition and used as an effect key, so a new or cleared token restarts
    // push registration and the realtime connection.
    val accessToken = storage.accessToken()

    // A change to serverUrl or the token cancels this block and runs it again against the new
    // values. collect does not return while connected, so this keeps running until a key changes
    // or the graph leaves composition.
    LaunchedEffect(serverUrl, accessToken) {
        if (storage.isSignedIn()) {
            PushRegistration.registerIfConfigured(context, serverUrl, storage)
            realtime.connect(serverUrl)
            // Each event bumps realtimeTick. Screens take it as their refresh key, and it also
            // triggers the invitation count fetch below.
            realtime.events.collect { realtimeTick++ }
        }
    }

    // Keyed on realtimeTick, so every realtime event refetches the invitation list. When signed
    // out, the badge count is forced to 0.
    LaunchedEffect(serverUrl, realtimeTick, storage.accessToken()) {
        // On a failed request the last known count is kept.
        invitationCount = if (storage.isSignedIn()) {
            runCatching { orgRepository.invitations(serverUrl).size }.getOrDefault(invitationCount)
        } else {
            0
        }
    }
    // Closes the connection once, when the whole graph leaves composition. Restarting the effect
    // above on a key change does not call close here.
    DisposableEffect(Unit) { onDispose { realtime.close() } }

    fun go(route: String) {
        nav.navigate(route) {
            launchSingleTop = true
            // Reselecting a route reuses the top entry instead of stacking a duplicate, and brings
            // back its saved state.
            restoreState = true
        }
    }

    // Already on chats: nothing to do. If chats is on the back stack, everything above it is
    // popped and the entry is kept. If it is not, for example when the graph started on network
    // selection, it is pushed as a new entry.
    fun backToChats() {
        if (nav.currentDestination?.route == "chats") return
        if (!nav.popBackStack("chats", inclusive = false)) {
            nav.navigate("chats") {
                launchSingleTop = true
            }
        }
    }

    // The title is encoded because a '/' in it would split the route, so "A/B" becomes "A%2FB".
    // chatId and mode are inserted raw and must not contain '/'.
    fun chatRoute(chatId: String, title: String, mode: String) =
        "chat_history/$chatId/${Uri.encode(title)}/$mode"

    fun e2eeRoute(chatId: String, title: String, peerId: String) =
        "e2ee_chat/$chatId/${Uri.encode(title)}/${Uri.encode(peerId)}"

    fun managedE2eeRoute(chatId: String, title: String, chatType: String, mode: String) =
        "e2ee_managed/$chatId/${Uri.encode(title)}/${Uri.encode(chatType)}/${Uri.encode(mode)}"

    // While signed in, system back always returns to chats instead of popping one screen. When
    // signed out, the default back behaviour applies.
    BackHandler(enabled = storage.isSignedIn()) {
        backToChats()
    }

    NavHost(navController = nav, startDestination = startDestination) {
        composable("network_selection") {
            NetworkSelectionScreen(
                storage = storage,
                nav = nav,
                selectedNetwork = { selectedNetwork },
                setSelectedNetwork = { selectedNetwork = it },
            )
        }
        composable("add_custom_network") {
            AddCustomNetworkScreen(
                storage = storage,
                nav = nav,
                setSelectedNetwork = { selectedNetwork = it },
            )
        }
        composable("login") {
            LoginScreen(
                nav = nav,
                selectedNetwork = { selectedNetwork },
            )
        }
        composable("chats") {
            ChatsScreen(
                nav = nav,
                invitationCount = invitationCount,
                serverUrl = serverUrl,
                refreshKey = realtimeTick,
            )
        }
        composable("invitations") {
            InvitationsScreen(
                nav = nav,
                invitationCount = invitationCount,
                serverUrl = serverUrl,
                orgRepository = orgRepository,
                refreshKey = realtimeTick,
            )
        }
        composable("security") {
            SecurityScreen(nav = nav, invitationCount = invitationCount, serverUrl = serverUrl)
        }
        composable("profile") {
            ProfileScreen(nav = nav, invitationCount = invitationCount)
        }
        composable("settings") {
            SettingsScreen(
                nav = nav,
                storage = storage,
                selectedNetwork = { selectedNetwork },
            )
        }
        composable("notification_settings") {
            NotificationSettingsScreen(
                serverUrl = serverUrl,
                nav = nav,
            )
        }
        composable("change_password") {
            ChangePasswordScreen(
                serverUrl = serverUrl,
                nav = nav,
            )
        }
        composable("e2ee_recovery") {
            E2eeRecoveryScreen(
                serverUrl = serverUrl,
                nav = nav,
            )
        }
        composable("e2ee_devices") {
            E2eeDevicesScreen(
                serverUrl = serverUrl,
                nav = nav,
            )
        }
        composable("colleagues") {
            ColleaguesScreen(
                serverUrl = serverUrl,
                orgRepository = orgRepository,
                nav = nav,
                appScope = appScope,
            )
        }
        composable("create_conversation/{type}", arguments = listOf(navArgument("type") { type = NavType.StringType })) {
            CreateConversationScreen(
                serverUrl = serverUrl,
                orgRepository = orgRepository,
                nav = nav,
            )
        }
        composable("chat_info/{chatId}", arguments = listOf(navArgument("chatId") { type = NavType.StringType })) {
            ChatInfoScreen(
                serverUrl = serverUrl,
                orgRepository = orgRepository,
                nav = nav,
            )
        }
        composable("add_members/{chatId}", arguments = listOf(navArgument("chatId") { type = NavType.StringType })) {
            AddMembersScreen(
                serverUrl = serverUrl,
                orgRepository = orgRepository,
                nav = nav,
            )
        }
        composable("e2ee_chat/{chatId}/{title}/{peerId}", arguments = listOf(
            navArgument("chatId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
            navArgument("peerId") { type = NavType.StringType },
        )) {
            E2eeChatScreen(
                serverUrl = serverUrl,
                nav = nav,
            )
        }
        // "type" and "role" are filled by position from managedE2eeRoute's chatType and mode.
        composable("e2ee_managed/{chatId}/{title}/{type}/{role}", arguments = listOf(
            navArgument("chatId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
            navArgument("type") { type = NavType.StringType },
            navArgument("role") { type = NavType.StringType },
        )) {
            E2eeManagedScreen(
                serverUrl = serverUrl,
                nav = nav,
            )
        }
        // "role" is filled by position from chatRoute's mode.
        composable("chat_history/{chatId}/{title}/{role}", arguments = listOf(
            navArgument("chatId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
            navArgument("role") { type = NavType.StringType },
        )) {
            ChatHistoryScreen(
                serverUrl = serverUrl,
                nav = nav,
                refreshKey = realtimeTick,
            )
        }
    }
}

@Composable
private fun MainSectionScaffold(
    current: MainTab,
    onTabSelected: (MainTab) -> Unit,
    invitationCount: Int,
    content: @Composable (PaddingValues) -> Unit,
) {
    // content receives the Scaffold padding and must apply it, or it is drawn under the bottom
    // bar.
    Scaffold(
        modifier = Modifier.fillMaxSize().background(LanmenixBlack),
        bottomBar = {
            MainBottomNavigation(
                current = current,
                onTabSelected = onTabSelected,
                invitationCount = invitationCount,
            )
        },
        containerColor = LanmenixBlack,
        content = { padding -> content(padding) },
    )
}
