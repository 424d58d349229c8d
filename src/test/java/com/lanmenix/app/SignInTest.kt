/*
 * Drives sign-in through the UI of MainActivity under Robolectric and then checks what the screen,
 * SecureTokenStorage and the server hold afterwards. The rule chain makes AppStart (given
 * signedInAs = null) the outer rule, so it is applied before the compose rule launches the
 * activity and is finished after it. signIn picks a network by address and submits the login form,
 * and each test then waits for the screen it expects.
 */
package com.lanmenix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextReplacement
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SignInTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStart(signedInAs = null)).around(compose)

    /** Network by address (the stand-in's), then the login form. */
    private fun signIn(password: String) {
        // The network list must have finished loading before the IP / URL option is clicked, so
        // the test fails here if the loading text never goes away.
        assertTrue(compose.advanceUntil { !compose.shows("Loading networks") })
        compose.onNodeWithText("IP / URL").performSemanticsAction(SemanticsActions.OnClick)
        compose.advanceUntilShown("Connect by IP or URL")
        compose.onNode(hasSetTextAction() and hasText("https://")).performTextReplacement(HQ)
        compose.onNodeWithText("Connect").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("Authenticate"))
        // The form fields are found by the text they show, so any change to those labels breaks
        // these lookups.
        compose.onNode(hasSetTextAction() and hasText("Employee / registration login")).performTextReplacement("alice")
        compose.onNode(hasSetTextAction() and hasText("Password")).performTextReplacement(password)
        compose.onNodeWithText("Authenticate").performSemanticsAction(SemanticsActions.OnClick)
    }

    @Test
    fun rightPasswordOpensChatsAndStoresTokensUserAndDeviceKeys() {
        signIn("alice-pass-1")
        assertTrue(compose.advanceUntilShown("Operations desk"))
        assertTrue("invitation badge", compose.advanceUntilShown("1"))
        val storage = SecureTokenStorage(compose.activity)
        // Comparing the two values as one pair checks the signed-in user id and the selected
        // network's server URL in a single assertion.
        assertEquals("u-alice" to HQ, storage.currentUser()?.userId to storage.selectedNetwork()?.serverUrl)
        assertNotNull(storage.refreshToken())
        // This asks the server for the user's bundles using the stored access token. The list must
        // equal exactly this install's device id, so sign-in has to leave one registered device.
        val bundles = runBlocking { ApiFactory.create(HQ) { storage.accessToken() }.getE2eeBundles("u-alice") }.bundles
        assertEquals(listOf(storage.deviceInstallationId()), bundles.map { it.deviceId })
    }

    @Test
    fun wrongPasswordShowsTheServersMessage() {
        signIn("wrong")
        assertTrue(compose.advanceUntilShown("Invalid username or password"))
        // A rejected login must not leave an access token in storage.
        assertNull(SecureTokenStorage(compose.activity).accessToken())
    }
}
