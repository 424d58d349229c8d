/*
 * Starts MainActivity with AppStart as the outer rule, so the seed is reset and alice is signed in
 * on HQ before launch. It checks the chat list: which chats alice sees, the per-chat menu (pin,
 * mute, folder, hide, leave), persistence across activity recreation, and a live refresh when
 * another user changes the server. menuItem opens a chat's menu through a clickable node nested
 * under the chat's title text, then clicks the item. dialogButton clicks only inside a dialog.
 */
package com.lanmenix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.dto.CreatePrivateChatRequestDto
import com.lanmenix.app.data.api.dto.LoginRequestDto
import com.lanmenix.app.data.repository.ChatRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ChatsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStart()).around(compose)

    private fun menuItem(chat: String, item: String) {
        compose.advanceUntilShown(chat)
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText(chat))).performClick()
        compose.advanceUntilShown(item)
        compose.onNodeWithText(item).performClick()
    }

    private fun dialogButton(text: String) {
        // Limiting the match to dialog descendants keeps the click off the same text elsewhere,
        // such as the "Leave" menu item.
        compose.advanceUntil { compose.onAllNodes(hasText(text) and hasAnyAncestor(isDialog())).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(hasText(text) and hasAnyAncestor(isDialog())).performClick()
    }

    @Test
    fun signedInStartListsOnlyTheUsersChatsAndATapOpensTheChat() {
        assertTrue(compose.advanceUntilShown("Operations desk"))
        assertFalse(compose.shows("Board room"))
        compose.onNodeWithText("Operations desk").performClick()
        assertTrue(compose.advanceUntilShown("No messages yet"))
        // The opened chat's read reaches the server before the screen is torn down.
        val chats = ChatRepository(SecureTokenStorage(compose.activity))
        // The server's lastReadTime for c-ops is polled until the opened chat's read arrives.
        assertTrue(compose.advanceUntil { runBlocking { chats.getChats(HQ) }.single { it.chatId == "c-ops" }.lastReadTime != null })
    }

    @Test
    fun pinMuteFolderAndHideChangeTheListAndSurviveARestart() {
        menuItem("Operations desk", "Pin")
        menuItem("Operations desk", "Mute")
        menuItem("Operations desk", "Folder")
        dialogButton("Работа")
        assertTrue(compose.advanceUntilShown("📁 Работа"))
        // Recreating the activity rebuilds the list, so the folder label shows that folder, pin
        // and mute settings outlast the activity.
        compose.activityRule.scenario.recreate()
        assertTrue(compose.advanceUntilShown("📁 Работа"))
        compose.onNode(hasClickAction() and hasAnyAncestor(hasText("Operations desk"))).performClick()
        assertTrue(compose.advanceUntil { compose.shows("Unpin") && compose.shows("Unmute") })
        compose.onNodeWithText("Unpin").performClick()
        // After Unpin, the Важное tab shows the empty-folder text; Все then brings back the full
        // list for the hide step.
        compose.onNodeWithText("Важное").performClick()
        assertTrue(compose.advanceUntilShown("This folder is empty"))
        compose.onNodeWithText("Все").performClick()
        menuItem("Operations desk", "Hide from list")
        assertTrue(compose.advanceUntil { !compose.shows("Operations desk") })
        compose.activityRule.scenario.recreate()
        assertTrue(compose.advanceUntilShown("HR desk"))
        // The hidden chat stays hidden after a second restart while HR desk is still listed.
        assertFalse(compose.shows("Operations desk"))
    }

    @Test
    fun leaveRemovesTheChatOnTheServer() {
        menuItem("Operations desk", "Leave")
        dialogButton("Leave")
        assertTrue(compose.advanceUntil { !compose.shows("Operations desk") })
        // Leave acts on the server: only c-hr remains in alice's chats.
        assertEquals(listOf("c-hr"), runBlocking { ChatRepository(SecureTokenStorage(compose.activity)).getChats(HQ) }.map { it.chatId })
    }

    @Test
    fun aRealtimeEventRefreshesTheOpenList() {
        compose.advanceUntilShown("Operations desk")
        // A never-true condition waits one second, so the socket is open before the change below
        // is made.
        compose.advanceUntil(1_000) { false } // the socket opens beside the first load
        runBlocking {
            // Bob acts through bare ApiFactory clients, so alice's stored tokens stay untouched;
            // the second client sends bob's token.
            val token = ApiFactory.create(HQ) { null }.login(LoginRequestDto("bob", "bob-pass-1", "Test", "bob-device")).accessToken
            ApiFactory.create(HQ) { token }.createPrivateChat(CreatePrivateChatRequestDto("u-alice"))
        }
        // Bob's new private chat with alice appears without any manual refresh.
        assertTrue(compose.advanceUntilShown("bob"))
    }
}
