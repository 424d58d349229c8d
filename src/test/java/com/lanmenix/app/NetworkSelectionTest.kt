/*
 * Walks the network selection screen of MainActivity: its heading at start, the language chip
 * whose choice must survive an activity recreate, and the custom-address dialog, which rejects a
 * plain http address and saves an https one. Saved results are read back through
 * SecureTokenStorage.
 */
package com.lanmenix.app

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performTextReplacement
import com.lanmenix.app.data.secure.SecureTokenStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkSelectionTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun opensOnNetworkSelection() {
        assertTrue(compose.advanceUntilShown("Choose a network"))
    }

    @Test
    fun languageChipSwitchesTextsAndSurvivesRestart() {
        // The loading overlay covers the chips until the catalog has loaded.
        assertTrue(compose.advanceUntil { !compose.shows("Loading networks") })
        compose.onNodeWithText("RU").performClick()
        // Both halves must hold in one check: the Russian heading shown and the English one gone.
        assertTrue(compose.advanceUntil { compose.shows("Выберите сеть") && !compose.shows("Choose a network") })
        // recreate rebuilds the activity, so the Russian heading afterwards has to come from the
        // stored choice.
        compose.activityRule.scenario.recreate()
        assertTrue(compose.advanceUntilShown("Выберите сеть"))
    }

    @Test
    fun customNetworkNeedsHttpsAndIsSaved() {
        assertTrue(compose.advanceUntil { !compose.shows("Loading networks") })
        // The sphere turns, so a touch at a node's centre may land on a node passing in front.
        compose.onNodeWithText("IP / URL").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("Connect by IP or URL"))
        val address = compose.onNode(hasSetTextAction() and hasText("https://"))
        address.performTextReplacement("http://chat.example")
        compose.onNodeWithText("Connect").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("HTTPS is required."))
        // After the refusal, storage must still hold no selected network.
        assertNull(SecureTokenStorage(compose.activity).selectedNetwork())

        // The field is now matched by the text just typed into it.
        compose.onNode(hasSetTextAction() and hasText("http://chat.example")).performTextReplacement("https://chat.example/")
        compose.onNodeWithText("Connect").performSemanticsAction(SemanticsActions.OnClick)
        // This wait is not asserted; the next line decides.
        compose.advanceUntil { SecureTokenStorage(compose.activity).selectedNetwork() != null }
        assertEquals("https://chat.example", SecureTokenStorage(compose.activity).selectedNetwork()?.serverUrl)
    }
}
