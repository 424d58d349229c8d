/*
 * Supplies the chats list content for a given padding and wires ChatsScreen's callbacks to
 * navigation routes. Opening a chat picks one of three routes from the chat's type and peerId:
 * e2eeRoute for private chats with a peer, managedE2eeRoute for groups and channels, and chatRoute
 * otherwise. The shared realtime tick is read on each composition and passed down so the list can
 * refresh. The colleagues and create callbacks go to fixed routes.
 */
package com.lanmenix.app.ui.navigation

import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.remember
import androidx.navigation.NavHostController
import com.lanmenix.app.data.api.dto.ChatSummaryDto
import com.lanmenix.app.ui.screens.chats.ChatsScreen

internal class AppNavGraphChatsContent(
    private val baseUrl: String,
    private val nav: NavHostController,
    private val realtimeTick: MutableIntState,
) : @Composable (PaddingValues) -> Unit {
    @Composable
    override fun invoke(padding: PaddingValues) {
        // Reading the state here makes this composition recompose whenever realtimeTick changes.
        val tick = realtimeTick.intValue
        ChatsScreen(
            baseUrl = baseUrl,
            contentPadding = padding,
            realtimeTick = tick,
            onOpenChat = remember(nav) {
                { chat: ChatSummaryDto ->
                    // Private chats with a known peer, then groups and channels, then everything else
                    if (chat.type == "private" && !chat.peerId.isNullOrBlank()) {
                        // A private chat with no peer falls through to the plain chat route.
                        nav.go(
                            e2eeRoute(chat.chatId, chat.title, chat.peerId),
                        )
                    } else if (chat.type == "group" || chat.type == "channel") {
                        // A missing role defaults to "reader" on this route, while the plain route
                        // below defaults to "member".
                        nav.go(
                            managedE2eeRoute(chat.chatId, chat.title, chat.type, chat.role ?: "reader"),
                        )
                    } else {
                        // Any type other than group or channel reaches this branch, with a null
                        // role becoming "member".
                        nav.go(chatRoute(chat.chatId, chat.title, chat.role ?: "member"))
                    }
                }
            },
            onOpenColleagues = remember(nav) { { nav.go("colleagues") } },
            onCreateGroup = remember(nav) { { nav.go("create_conversation/group") } },
            onCreateChannel = remember(nav) { { nav.go("create_conversation/channel") } },
        )
    }
}
