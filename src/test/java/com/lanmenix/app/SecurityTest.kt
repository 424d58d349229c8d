/*
 * UI tests for the security center of MainActivity, with AppStart applied before the activity:
 * sign-ins and sessions, password change, E2EE devices and the encrypted recovery backup.
 * signInElsewhere logs in through a token-less API client as another device and returns only the
 * status. That lets a test create a second session or check which password the server accepts.
 * open waits for a tab, clicks it and fails with the screen texts if the expected text never
 * appears.
 */
package com.lanmenix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithContentDescription
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.dto.LoginRequestDto
import com.lanmenix.app.crypto.v1.E2eeDeviceBundleUpload
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.local.LanmenixDatabase
import com.lanmenix.app.data.local.LocalChatEntity
import com.lanmenix.app.data.local.LocalHistoryCipher
import com.lanmenix.app.data.local.LocalMessageEntity
import com.lanmenix.app.data.recovery.RecoveryManager
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A tall screen, so the security center's lists are composed whole. */
@Config(qualifiers = "w400dp-h1600dp")
@RunWith(RobolectricTestRunner::class)
class SecurityTest {
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStart()).around(compose)

    /** A sign-in as [user] from another device, as its app would send it; the server's status. */
    private fun signInElsewhere(user: String, password: String, device: String = "Test tablet") =
        runBlocking { ApiFactory.create(HQ) { null }.login(LoginRequestDto(user, password, device, "install-$device")) }.status

    private fun open(tab: String, shown: String) {
        assertTrue(compose.advanceUntilShown(tab))
        compose.onNodeWithText(tab).performClick()
        // error throws IllegalStateException carrying the screen texts, so a failure reports what
        // was shown.
        assertTrue(compose.advanceUntilShown(shown) || error(compose.screenTexts()))
    }

    @Test
    fun securityCenterShowsTheSignInsAndActsOnThem() {
        // This second sign-in produces the counts below: two devices, two sessions and one alert.
        assertEquals("success", signInElsewhere("alice", "alice-pass-1"))
        open("Security", "New sign-in from Test tablet")
        assertTrue(compose.shows("2 devices") && compose.shows("2 sessions") && compose.shows("1 alerts") && compose.shows("This device"))
        // onNodeWithContentDescription needs exactly one Trust node on screen.
        compose.onNodeWithContentDescription("Trust").performClick()
        assertTrue(compose.advanceUntil { compose.onAllNodesWithContentDescription("Trusted").fetchSemanticsNodes().isNotEmpty() })
        compose.onNodeWithText("Dismiss").performClick()
        assertTrue(compose.advanceUntil { !compose.shows("New sign-in from Test tablet") && !compose.shows("1 alerts") })
        compose.onNodeWithContentDescription("Terminate").performClick()
        assertTrue(compose.advanceUntilShown("Confirm"))
        // Confirm is invoked through its semantics click action; afterwards one session must
        // remain.
        compose.onNodeWithText("Confirm").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("1 sessions"))
    }

    @Test
    fun changePasswordShowsTheRefusalThenTheNewPasswordSignsIn() {
        open("Security", "Change password")
        // This first tap opens the form; the later two submit it with the fields filled.
        compose.tap("Change password")
        assertTrue(compose.advanceUntilShown("Current password"))
        compose.onNode(hasSetTextAction() and hasText("Current password")).performTextReplacement("not-my-password")
        compose.onNode(hasSetTextAction() and hasText("New password")).performTextReplacement("alice-pass-2")
        compose.tap("Change password")
        // The wrong current password must be refused with this message before the right one is
        // tried.
        assertTrue(compose.advanceUntilShown("Current password is incorrect"))
        compose.onNode(hasSetTextAction() and hasText("Current password")).performTextReplacement("alice-pass-1")
        compose.tap("Change password")
        assertTrue(compose.advanceUntilShown("Operations desk"))
        assertEquals("success", signInElsewhere("alice", "alice-pass-2"))
        // After the change the old password must fail with status error.
        assertEquals("error", signInElsewhere("alice", "alice-pass-1"))
    }

    @Test
    fun e2eeDevicesMarkThisOneTrustRevokeAndRotate() {
        val storage = SecureTokenStorage(compose.activity)
        runBlocking { E2eeRepository(compose.activity, storage).provision(HQ) }
        val token = storage.accessToken()
        val api = ApiFactory.create(HQ) { token }
        // A second E2EE device for the same user, registered straight through the API with literal
        // key strings.
        val tablet = E2eeDeviceBundleUpload(1, "tablet-e2ee-1", 7, "dh-key", "signing-key", 1, "spk", "sig", emptyList())
        runBlocking { api.registerE2eeDevice(tablet) }
        // Reads this installation's signed prekey id from the server, so a rotation shows up as a
        // change.
        fun signedPrekeyId() = runBlocking { api.getOwnE2eeDevices() }.devices.first { it.deviceId == storage.deviceInstallationId() }.signedPrekeyId
        val before = signedPrekeyId()

        open("Security", "E2EE devices")
        compose.tap("E2EE devices")
        assertTrue(compose.advanceUntilShown("tablet-e2e"))
        // Indexes count matching clickable nodes in semantics-tree order, so which row each picks
        // depends on that order on screen.
        compose.onAllNodes(hasText("Revoke") and hasClickAction())[0].performSemanticsAction(SemanticsActions.OnClick)
        compose.tap("Understood")
        assertTrue(compose.advanceUntil { !compose.shows("This is the current device") })
        compose.onAllNodes(hasText("Trust") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("trusted=true", substring = true))
        compose.onAllNodes(hasText("Revoke") and hasClickAction())[1].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("Revoke E2EE device?"))
        // With the confirmation dialog open a third clickable Revoke node exists, and index 2 is
        // taken as its button.
        compose.onAllNodes(hasText("Revoke") and hasClickAction())[2].performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("revoked=true", substring = true))
        // The server must now list bundles only for this installation, so the tablet is gone.
        assertEquals(listOf(storage.deviceInstallationId()), runBlocking { api.getE2eeBundles(storage.currentUser()!!.userId) }.bundles.map { it.deviceId })

        compose.onNode(hasText("Rotate prekeys", substring = true) and hasClickAction()).performSemanticsAction(SemanticsActions.OnClick)
        // Rotation is confirmed by the server's signed prekey id differing from before.
        assertTrue(compose.advanceUntil { signedPrekeyId() != before })
    }

    @Test
    fun recoveryBackupRestoresOnAFreshInstallAndAWrongCodeFails() {
        val storage = SecureTokenStorage(compose.activity)
        runBlocking { E2eeRepository(compose.activity, storage).provision(HQ) }
        val installation = storage.deviceInstallationId()
        val dao = LanmenixDatabase.get(compose.activity).historyDao()
        // scope is computed once, before the installation id changes, and reused after the
        // restore, which must bring the earlier installation id back.
        val scope = RecoveryManager(compose.activity, HQ).accountScope()
        val cipher = LocalHistoryCipher(compose.activity)
        runBlocking {
            // Keys follow scope|chatId for the chat and scope|chatId|messageId for the message.
            dao.upsertChats(listOf(LocalChatEntity("$scope|c-ops", scope, "c-ops", "Operations desk", lastSequence = 1)))
            // The body is stored encrypted by LocalHistoryCipher under scope, so the final check
            // decrypts it.
            dao.upsertMessages(listOf(LocalMessageEntity("$scope|c-ops|m1", scope, "c-ops", "m1", "cm1", "u-bob", "bob", "d-bob", null, 1, cipher.encrypt(scope, "kept in the backup"), null, "received")))
        }

        open("Security", "Encrypted backup & recovery")
        compose.tap("Encrypted backup & recovery")
        compose.tap("Generate strong recovery code")
        // A code is eight groups of four characters from A to Z and 2 to 9 joined by dashes: 8 × 4
        // + 7 = 39 characters.
        assertTrue(compose.advanceUntil { compose.screenTexts().any { it.matches(Regex("([A-Z2-9]{4}-){7}[A-Z2-9]{4}")) } })
        val code = compose.screenTexts().first { it.matches(Regex("([A-Z2-9]{4}-){7}[A-Z2-9]{4}")) }
        compose.tap("Create encrypted backup")
        assertTrue(compose.advanceUntilShown("Encrypted backup was created.") && compose.advanceUntilShown("Backup is available in encrypted form."))

        // A fresh install: no local history, another installation id, signed in again as alice.
        runBlocking { dao.clearMessages(scope); dao.clearChats(scope) }
        storage.restoreDeviceInstallationId("fresh-install")
        storage.saveUser(runBlocking { AuthRepository(storage).login(HQ, "alice", "alice-pass-1") })
        val field = hasSetTextAction() and hasText("Recovery code")
        // This code must be answered with Wrong recovery code before the real one is entered.
        compose.onNode(field).performTextReplacement("WRONG-CODE-AAAA-BBBB")
        compose.tap("Restore backup")
        assertTrue(compose.advanceUntilShown("Wrong recovery code"))
        compose.onNode(field).performTextReplacement(code)
        compose.tap("Restore backup")
        assertTrue(compose.advanceUntilShown("Local session was restored", substring = true))
        // The restore brings back the installation id saved before, replacing fresh-install.
        assertEquals(installation, storage.deviceInstallationId())
        val restored = runBlocking { dao.allMessages(scope) }.single()
        // Exactly one message comes back, and its stored ciphertext decrypts to the seeded text.
        assertEquals("kept in the backup", cipher.decrypt(restored.encryptedContent))
        assertEquals(listOf("c-ops"), runBlocking { dao.allChats(scope) }.map { it.chatId })
        compose.tap("Delete cloud backup")
        // Deleting the backup takes a second tap on Delete to confirm.
        compose.tap("Delete")
        assertTrue(compose.advanceUntilShown("No cloud backup yet."))
    }
}
