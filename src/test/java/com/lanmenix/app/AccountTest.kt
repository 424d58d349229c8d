/*
 * Robolectric UI tests that start MainActivity, drive the profile, settings and notification
 * screens by tapping labelled text, and then check the outcome both on screen and on the server
 * through the app's own storage and API. Each test relies on a signed-in account whose token and
 * user SecureTokenStorage holds. The avatar and notification tests read back from the server what
 * the app sent.
 */
package com.lanmenix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isOff
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.repository.NotificationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.theme.AppTheme
import com.lanmenix.app.ui.theme.ThemeStore
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import java.io.File

/** Profile, settings and notification settings; a tall screen so each is composed whole. */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    /**
     * AppStart is the outer rule, so its setup runs before the activity launches and its teardown
     * runs after the compose rule's.
     */
    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStart()).around(compose)

    /**
     * A getter, so each use builds a fresh storage over the current activity.
     */
    private val storage get() = SecureTokenStorage(compose.activity)

    private fun tap(text: String) = compose.tap(text)

    private fun openSettings() {
        tap("Profile")
        tap("Settings")
        assertTrue(compose.advanceUntilShown("Theme"))
    }

    @Test
    fun profileShowsTheAccountKeepsTheNicknameAndUploadsTheAvatar() {
        // A nickname kept from before (the edit dialog's text field never idles under Robolectric).
        compose.activity.getSharedPreferences("lanmenix_profile", 0).edit().putString("nickname", "Ali").commit()
        tap("Profile")
        assertTrue(compose.advanceUntilShown("Treasury") && compose.shows("Sample Org HQ", substring = true))
        assertTrue(compose.shows("Ali") && compose.shows("Username: alice"))

        // Four known bytes, so the avatar check can compare the contents exactly.
        val image = File(compose.activity.cacheDir, "me.png").apply { writeBytes(byteArrayOf(1, 2, 3, 4)) }
        compose.onNodeWithText("Change photo").performClick()
        // Robolectric records the document picker that the button started, and the file's uri is
        // then delivered as its result.
        val started = shadowOf(compose.activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, started.intent.action)
        shadowOf(compose.activity).receiveResult(started.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(image)))
        val token = storage.accessToken()
        // A separate API client, using the stored token, reads the avatar back from the server.
        val api = ApiFactory.create(HQ) { token }
        val me = storage.currentUser()!!.userId
        // The upload completes asynchronously, so the test advances until the avatar download
        // succeeds before it compares the bytes.
        assertTrue(compose.advanceUntil { runBlocking { api.downloadUserAvatar(me) }.isSuccessful })
        assertArrayEquals(image.readBytes(), runBlocking { api.downloadUserAvatar(me) }.body()!!.bytes())
    }

    @Test
    fun settingsKeepTheThemeOpenTheLinksAndLogOut() {
        openSettings()
        tap("Theme")
        tap("Light")
        // The choice must be both saved in ThemeStore and shown in the settings screen.
        assertTrue(compose.advanceUntil { ThemeStore(compose.activity).load() == AppTheme.LIGHT && compose.shows("Light") })
        tap("Security center")
        assertTrue(compose.advanceUntilShown("Real account, device and session data."))
        // Security center leaves settings, so settings are opened again.
        openSettings()
        tap("Log out")
        assertTrue(compose.advanceUntilShown("Log out of this device?"))
        // Two clickable nodes read Log out, the settings item and the dialog's button, and the
        // second one is clicked.
        compose.onAllNodes(hasText("Log out") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("Choose a network"))
        // Logging out clears the stored access token.
        assertNull(storage.accessToken())
    }

    @Test
    fun notificationSettingsLoadAndSaveQuietHours() {
        val repository = NotificationRepository(compose.activity, storage)
        // Notifications are switched off on the server first, so the screen's loaded state is
        // known.
        runBlocking { repository.updatePreferences(HQ, enabled = false) }
        openSettings()
        tap("Notifications")
        // Loaded: the switch shows the server's "off".
        assertTrue(compose.advanceUntil { compose.onAllNodes(isToggleable() and isOff()).fetchSemanticsNodes().size == 2 })
        // Both switches are turned on, after which the quiet-hours time fields appear.
        compose.onAllNodes(isToggleable())[0].performClick()
        compose.onAllNodes(isToggleable())[1].performClick()
        assertTrue(compose.advanceUntilShown("Start HH:MM"))
        tap("Save notification settings")
        assertTrue(compose.advanceUntilShown("Notification settings saved"))
        val saved = runBlocking { repository.getPreferences(HQ) }
        assertTrue(saved.quietHoursEnabled && saved.notificationsEnabled)
        // No times were typed, so these values are the ones the screen held before saving.
        assertEquals("22:00" to "08:00", saved.quietHoursStart to saved.quietHoursEnd)
    }
}
