/*
 * UI tests for colleagues, group creation and chat info in MainActivity on a 400 by 2000 dp
 * screen, with AppStart applied before the activity. Helpers sign another seeded user in and
 * recreate the activity, build a separately logged-in LanmenixApi per user, and click text nodes
 * once they appear. Each test acts in the UI and confirms the result on the server through those
 * APIs or OrganizationRepository. Some first change server state behind a screen that is already
 * open.
 */
package com.lanmenix.app

import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.LanmenixApi
import com.lanmenix.app.data.api.dto.LoginRequestDto
import com.lanmenix.app.data.api.dto.UpdateMemberRoleRequestDto
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.repository.ChatRepository
import com.lanmenix.app.data.repository.OrganizationRepository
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
import org.robolectric.annotation.Config

/** J15–J18: colleagues, a new group, chat info and adding members, against the stand-in server. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w400dp-h2000dp")
class OrganizationTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStart()).around(compose)

    /**
     * A getter, not a stored value: each use builds a repository on compose.activity as it is at
     * that moment, which changes after recreate.
     */
    private val repository get() = OrganizationRepository(compose.activity, SecureTokenStorage(compose.activity))

    /** Another seeded user signs in on this device; the app starts again on their chat list. */
    private fun signIn(user: String) {
        val storage = SecureTokenStorage(compose.activity)
        // runBlocking makes the login finish before recreate restarts the activity.
        storage.saveUser(runBlocking { AuthRepository(storage).login(HQ, user, "$user-pass-1") })
        compose.activityRule.scenario.recreate()
    }

    private fun api(user: String): LanmenixApi = runBlocking {
        // Logs in through a client that supplies no token; every call to api logs in afresh and
        // returns a client that always sends that one token.
        val token = ApiFactory.create(HQ) { null }.login(LoginRequestDto(user, "$user-pass-1", "Test", "$user-device")).accessToken
        ApiFactory.create(HQ) { token }
    }

    /** The first (or last) clickable node showing this text. */
    private fun click(text: String, last: Boolean = false) {
        // The matcher is rerun on each call, so the list reflects the tree after every wait.
        val nodes = { compose.onAllNodes(hasText(text) and hasClickAction()) }
        // Waits for at least one match; a failure lists the screen texts.
        assertTrue("$text in ${compose.screenTexts()}", compose.advanceUntil { nodes().fetchSemanticsNodes().isNotEmpty() })
        // With last, the index is the count minus one, e.g. three matches give index 2.
        nodes()[if (last) nodes().fetchSemanticsNodes().size - 1 else 0].performClick()
    }

    /** From the chat list through the FAB's "New conversation" menu. */
    private fun newConversation(kind: String) {
        assertTrue(compose.advanceUntilShown("HR desk"))
        // The FAB is taken to be the only clickable node with an empty content description; onNode
        // fails if none or several match.
        compose.onNode(hasContentDescription("") and hasClickAction()).performClick()
        click(kind)
    }

    /** The IT desk's chat info, from the chat list through its history screen. */
    private fun openItDeskInfo(user: String) {
        signIn(user)
        click("IT desk")
        // This wait is not asserted; if the action never appears, the click fails instead.
        compose.advanceUntil { compose.onAllNodes(hasContentDescription("Chat info")).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription("Chat info").performClick()
        assertTrue(compose.advanceUntilShown("Chat information"))
        // carol is listed on the IT desk, so her name shows the participant list has loaded.
        assertTrue(compose.advanceUntilShown("carol"))
    }

    @Test
    fun colleaguesSearchAndChoosingOneCreatesThePrivateChat() {
        newConversation("Direct chat")
        assertTrue(compose.advanceUntil { compose.shows("bob") && compose.shows("carol") })
        // Checked at once, without waiting, after bob and carol have appeared.
        assertFalse("the signed-in user is not a colleague", compose.shows("alice"))
        compose.onNodeWithText("Search colleagues").performTextReplacement("engineer")
        click("Search")
        assertTrue(compose.advanceUntil { compose.shows("bob") && !compose.shows("carol") })
        compose.onNodeWithText("bob").performClick()
        // The route navigates on the thread its request finished on: the clock stands still meanwhile.
        val end = System.currentTimeMillis() + 15_000
        // Polls the server in real time, every 100 ms for up to 15 s, until a private chat with
        // u-bob exists; on timeout it falls through to the final assertion.
        while (System.currentTimeMillis() < end &&
            runBlocking { ChatRepository(SecureTokenStorage(compose.activity)).getChats(HQ) }.none { it.type == "private" && it.peerId == "u-bob" }) Thread.sleep(100)
        Thread.sleep(1_000)
        assertTrue(compose.advanceUntilShown("End-to-end encrypted private", substring = true))
    }

    @Test
    fun createdGroupInvitesTheChosenColleaguesWithTheirRoles() {
        newConversation("Group")
        assertTrue(compose.advanceUntilShown("bob"))
        compose.onNodeWithText("Title").performTextReplacement("Release crew")
        compose.onNodeWithText("Description").performTextReplacement("Ship it")
        click("bob")
        click("member", last = true) // the role picker, after the row that shows the role too
        click("admin")
        // dave is picked without changing the role, so his invitation keeps member.
        click("dave")
        click("Create group")
        val bob = api("bob")
        // bob's invitations are polled until the new group's title shows up.
        assertTrue(compose.advanceUntil { runBlocking { bob.getInvitations() }.invitations.any { it.title == "Release crew" } })
        val created = runBlocking { bob.getInvitations() }.invitations.first { it.title == "Release crew" }
        // bob gets the admin role picked for him, and the inviter must be alice.
        assertEquals("admin" to "alice", created.role to created.inviterUsername)
        assertEquals("member", runBlocking { api("dave").getInvitations() }.invitations.first { it.chatId == created.chatId }.role)
        val chat = runBlocking { repository.details(HQ, created.chatId) }
        // Invited colleagues are not yet members, so the only role listed is owner.
        assertEquals(listOf("owner"), chat.members.map { it.role })
        assertEquals("Ship it", chat.description)
        assertTrue(compose.advanceUntilShown("End-to-end encrypted group", substring = true))
    }
    @Test
    fun chatInfoShowsWhyItsFirstLoadFailed() {
        signIn("carol")
        click("IT desk")
        assertTrue(compose.advanceUntil { compose.onAllNodes(hasContentDescription("Chat info")).fetchSemanticsNodes().isNotEmpty() })
        // bob removes carol after her chat screen is open, so her later details request is
        // refused.
        runBlocking { api("bob").removeMember("c-it", "u-carol") }
        // The refusal text comes from a repository call made as carol; if nothing is thrown or it
        // has no message, the generic text is expected instead.
        val refusal = runCatching { runBlocking { repository.details(HQ, "c-it") } }.exceptionOrNull()?.message
        compose.onNodeWithContentDescription("Chat info").performClick()
        assertTrue(compose.screenTexts().toString(), compose.advanceUntilShown(refusal ?: "Cannot load chat information"))
    }

    @Test
    fun chatInfoEditsTheTitleChangesARoleAndRevokesAnInvitation() {
        openItDeskInfo("bob")
        // One invitation is pending at first; Cancel below revokes it, which dave's empty
        // invitations then confirm.
        assertTrue(compose.advanceUntilShown("1 pending"))
        compose.onNodeWithText("Title").performTextReplacement("IT support")
        click("Save")
        compose.onNodeWithContentDescription("Participant actions").performClick()
        // Member becomes carol's role, as the server check below requires.
        click("Member")
        click("Cancel")
        assertTrue(compose.advanceUntilShown("No pending invitations"))
        val chat = runBlocking { repository.details(HQ, "c-it") }
        assertEquals("IT support", chat.title)
        assertEquals("member", chat.members.first { it.userId == "u-carol" }.role)
        assertTrue(runBlocking { api("dave").getInvitations() }.invitations.isEmpty())
    }

    @Test
    fun addMembersInvitesTheChosenColleaguesWithTheRole() {
        openItDeskInfo("bob")
        click("Invite participants")
        // carol is already a member and dave already invited, so neither may be offered; alice
        // must be.
        assertTrue("members and invitees are not offered", compose.advanceUntil { compose.shows("alice") && !compose.shows("carol") && !compose.shows("dave") })
        click("alice")
        click("admin")
        click("Send invitations")
        // Operations desk must be shown before the server is asked for alice's invitation.
        assertTrue(compose.advanceUntilShown("Operations desk"))
        val invitation = runBlocking { api("alice").getInvitations() }.invitations.first { it.chatId == "c-it" }
        assertEquals("admin", invitation.role)
    }
    @Test
    fun aRoleChangeWithoutTheRightShowsTheServersRefusal() {
        openItDeskInfo("carol")
        // bob, the owner, takes carol's admin role while her screen still offers the actions.
        runBlocking { api("bob").updateMemberRole("c-it", "u-carol", UpdateMemberRoleRequestDto("member")) }
        compose.onNodeWithContentDescription("Participant actions").performClick()
        // The screen still offers Admin after the demotion; the server's refusal text must be
        // shown.
        click("Admin")
        assertTrue(compose.advanceUntilShown("Only the owner and admins may change roles"))
        // Read from the server: the refused change left bob as owner.
        assertEquals("owner", runBlocking { repository.details(HQ, "c-it") }.members.first { it.userId == "u-bob" }.role)
    }
}
