/*
 * Builds the app's navigation host and the state its screens share: token storage, the
 * organization repository, the selected network and one realtime connection. The server URL comes
 * from the selected network, or the demo network when none is chosen, and most routes receive it.
 * While signed in, push registration runs and the realtime connection is opened for the current
 * server and token. Its events are collected with a tick state; each change of the tick refetches
 * the invitation count, and screens given the tick can react to it. The chats, invitations and
 * security tabs share MainSectionScaffold, whose bottom bar shows that count.
 */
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
import androidx.navigation.compose.currentBackStackEntryAsState
import androidx.navigation.compose.rememberNavController
import androidx.navigation.navArgument
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.realtime.RealtimeManager
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.notifications.PushRegistration
import com.lanmenix.app.ui.components.MainBottomNavigation
import com.lanmenix.app.ui.components.MainTab
import com.lanmenix.app.ui.screens.invitations.InvitationsScreen
import com.lanmenix.app.ui.screens.security.SecurityCenterScreen
import com.lanmenix.app.ui.theme.LanmenixBlack

@Composable
public fun AppNavGraph() {
    val context = LocalContext.current
    val storage = remember { SecureTokenStorage(context) }
    val orgRepository = remember { OrganizationRepository(context, storage) }
    val nav = rememberNavController()
    val appScope = rememberCoroutineScope()
    // Held as state and passed to the network selection, custom network, login and settings
    // routes, so a change made there recomposes this graph with a new serverUrl.
    val selectedNetwork = remember { mutableStateOf(storage.selectedNetwork()) }
    val serverUrl = selectedNetwork.value?.serverUrl ?: NetworkDto.Demo.serverUrl
    // Both a sign-in and a chosen network are needed for chats. For example, a signed-in user with
    // no stored network starts at network_selection.
    val startDestination = if (storage.isSignedIn() && selectedNetwork.value != null) "chats" else "network_selection"
    val realtime = remember { RealtimeManager(storage) }
    val realtimeTick = remember { mutableIntStateOf(0) }
    val invitationCount = remember { mutableIntStateOf(0) }
    // Each navigation (a sign-in or sign-out among them) recomposes the graph, so the token below is
    // read again.
    nav.currentBackStackEntryAsState().value
    // A plain read from storage, not observed state; it stays current only because of the
    // recomposition forced above.
    val accessToken = storage.accessToken()

    // Keyed on server and token, so a change cancels this coroutine and starts a new one. collect
    // suspends until that cancellation, so it must stay the last step. When signed out nothing
    // registers or connects.
    LaunchedEffect(serverUrl, accessToken) {
        if (storage.isSignedIn()) {
            PushRegistration.registerIfConfigured(context, serverUrl, storage)
            realtime.connect(serverUrl)
            realtime.events.collect(RealtimeTickCollector(realtimeTick))
        }
    }
    // A sign-out or another network closes the socket of the old server and token.
    DisposableEffect(serverUrl, accessToken) { RealtimeDisposer(realtime) }

    // The tick is a key, so each realtime tick triggers one fresh invitation request. A server or
    // token change does the same.
    LaunchedEffect(serverUrl, realtimeTick.intValue, storage.accessToken()) {
        // On a failed request the last known count is kept.
        invitationCount.intValue = if (storage.isSignedIn()) {
            runCatching { orgRepository.invitations(serverUrl).size }.getOrDefault(invitationCount.intValue)
        } else {
            // A signed-out user always shows a count of zero.
            0
        }
    }
    // Keyed on Unit, so this runs once, when the graph leaves composition, and closes the
    // connection whatever the keyed effects did.
    DisposableEffect(Unit) { onDispose { realtime.close() } }
    // While signed in, system back returns to chats instead of popping one screen. On chats, or
    // when signed out, the default back behaviour applies.
    BackHandler(enabled = storage.isSignedIn() && nav.currentDestination?.route != "chats") {
        nav.backToChats()
    }

    // startDestination is computed on each recomposition from storage and the selected network.
    NavHost(navController = nav, startDestination = startDestination) {
        composable("network_selection") { with(NetworkSelectionRoute(storage, nav, selectedNetwork)) { invoke(it) } }
        composable("add_custom_network") { AddCustomNetworkDestination(storage, nav, selectedNetwork).invoke(this, it) }
        composable("login") { AppNavGraphLoginEntry(nav, selectedNetwork).invoke(this, it) }
        composable("chats") {
            // Tab taps navigate to the tab's route. The live invitation count is passed so the
            // badge follows every refetch.
            MainSectionScaffold(MainTab.Chats, { tab -> nav.go(tab.route) }, invitationCount.intValue) {
                AppNavGraphChatsContent(serverUrl, nav, realtimeTick).invoke(it)
            }
        }
        composable("invitations") {
            MainSectionScaffold(MainTab.Invites, { tab -> nav.go(tab.route) }, invitationCount.intValue) {
                // Receives the tick value so the list can reload on realtime events. Accepting an
                // invitation returns to chats.
                InvitationsScreen(serverUrl, orgRepository, it, realtimeTick.intValue, onAccepted = { nav.backToChats() })
            }
        }
        composable("security") {
            MainSectionScaffold(MainTab.Security, { tab -> nav.go(tab.route) }, invitationCount.intValue) {
                SecurityCenterScreen(it, serverUrl, { nav.go("change_password") }, { nav.go("e2ee_devices") }, { nav.go("e2ee_recovery") })
            }
        }
        composable("profile") { MainTabRoute(nav, invitationCount).invoke(this, it) }
        // Each argument is a path segment read as a string, so a title containing a slash would
        // not match this pattern unless it is encoded.
        composable("e2ee_chat/{chatId}/{title}/{peerId}", arguments = listOf(
            navArgument("chatId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
            navArgument("peerId") { type = NavType.StringType },
        )) {
            E2eeChatDestination(serverUrl, nav, realtimeTick).invoke(this, it)
        }
        // Shares the realtime tick with the plain chat route, and adds the conversation type and
        // the user's role.
        composable("e2ee_managed/{chatId}/{title}/{type}/{role}", arguments = listOf(
            navArgument("chatId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
            navArgument("type") { type = NavType.StringType },
            navArgument("role") { type = NavType.StringType },
        )) {
            AppNavGraphE2eeChatEntry(serverUrl, nav, realtimeTick).invoke(this, it)
        }
        composable("settings") { SettingsRoute(nav, storage, selectedNetwork).invoke(this, it) }
        composable("notification_settings") { NotificationSettingsRoute(serverUrl, nav).invoke(this, it) }
        composable("change_password") { with(ChangePasswordRoute(serverUrl, nav)) { invoke(it) } }
        composable("e2ee_devices") { with(E2eeDevicesRoute(serverUrl, nav)) { invoke(it) } }
        composable("e2ee_recovery") { with(RecoveryRoute(serverUrl, nav)) { invoke(it) } }
        composable("chat_history/{chatId}/{title}/{role}", arguments = listOf(
            navArgument("chatId") { type = NavType.StringType },
            navArgument("title") { type = NavType.StringType },
            navArgument("role") { type = NavType.StringType },
        )) {
            AppNavGraphChatHistoryEntry(serverUrl, nav, realtimeTick).invoke(this, it)
        }
        // The colleagues screen gets the graph's coroutine scope, which lives as long as
        // AppNavGraph rather than this destination.
        composable("colleagues") { with(ColleaguesRoute(serverUrl, orgRepository, nav, appScope)) { invoke(it) } }
        composable("create_conversation/{type}", arguments = listOf(navArgument("type") { type = NavType.StringType })) {
            CreateConversationDestination(serverUrl, orgRepository, nav).invoke(this, it)
        }
        composable("chat_info/{chatId}", arguments = listOf(navArgument("chatId") { type = NavType.StringType })) {
            ChatInfoDestination(serverUrl, orgRepository, nav).invoke(this, it)
        }
        composable("add_members/{chatId}", arguments = listOf(navArgument("chatId") { type = NavType.StringType })) {
            AddMembersDestination(serverUrl, orgRepository, nav).invoke(this, it)
        }
    }
}

/**
 * Frames a main tab: a full-size scaffold on the app's black background with the bottom navigation
 * marking the current tab.
 */
@Composable
internal fun MainSectionScaffold(
    current: MainTab,
    onTabSelected: (MainTab) -> Unit,
    invitationCount: Int,
    content: @Composable (PaddingValues) -> Unit,
) {
    // The scaffold's inner padding goes to the content, so a screen can keep its content clear of
    // the bottom bar.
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
