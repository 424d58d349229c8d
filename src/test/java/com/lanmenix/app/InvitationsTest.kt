/*
 * Opens the invitations screen of MainActivity once AppStart has run, then accepts or declines the
 * pending group invitation and checks the result on screen and, for a decline, on the server
 * through OrganizationRepository.
 */
package com.lanmenix.app

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class InvitationsTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStart()).around(compose)

    private fun openInvitations() {
        // The count badge "1" must appear before Invites is clicked; the assertion message names
        // it.
        assertTrue("badge", compose.advanceUntilShown("1"))
        compose.onNodeWithText("Invites").performClick()
        assertTrue(compose.advanceUntilShown("Invitation to a group"))
    }

    @Test
    fun acceptJoinsTheChatWithTheInvitedRole() {
        openInvitations()
        compose.onNodeWithText("Accept").performClick()
        assertTrue(compose.advanceUntilShown("Group • member"))
        // After accepting, the chat title must be shown and the badge text "1" gone in the same
        // check.
        assertTrue(compose.advanceUntil { compose.shows("Board room") && !compose.shows("1") })
    }

    @Test
    fun declineDropsTheInvitation() {
        openInvitations()
        compose.onNodeWithText("Decline").performClick()
        assertTrue(compose.advanceUntilShown("No pending invitations"))
        // A fresh repository reads the invitations from the server, so the decline is checked
        // beyond the screen.
        assertTrue(runBlocking { OrganizationRepository(compose.activity, SecureTokenStorage(compose.activity)).invitations(HQ) }.isEmpty())
    }
}
