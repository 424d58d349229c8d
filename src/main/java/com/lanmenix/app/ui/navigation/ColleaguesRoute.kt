/*
 * Shows the organisation's colleagues. Choosing one asks the organisation repository to create a
 * private chat with that peer. The returned chat id and title, plus the peer, build the E2EE route
 * that is then navigated to.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.ui.screens.organization.ColleaguesScreen
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/** Organisation colleagues: opens or creates a private E2EE chat with one. */
internal class ColleaguesRoute(
    private val baseUrl: String,
    private val orgRepository: OrganizationRepository,
    private val nav: NavHostController,
    private val appScope: CoroutineScope,
) {
    /**
     * The route shares the same base URL and repository instance with the screen.
     */
    @Composable operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        ColleaguesScreen(
            baseUrl = baseUrl,
            orgRepository = orgRepository,
            onBack = { nav.backToChats() },
            onOpenPeer = { peer ->
                appScope.launch {
                    // The request runs in the supplied appScope rather than in the composition.
                    // runCatching catches a thrown failure, so nav.go is reached only after
                    // createPrivate returns a DTO.
                    runCatching { orgRepository.createPrivate(baseUrl, peer) }
                        .onSuccess { dto ->
                            nav.go(e2eeRoute(dto.chatId, dto.title, peer))
                        }
                }
            },
        )
    }
}
