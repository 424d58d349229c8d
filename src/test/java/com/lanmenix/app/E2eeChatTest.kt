/*
 * Exercises the encrypted chat screen in MainActivity, with several seeded users taking turns on
 * one install. signIn logs a user in, replacing the stored user, and provisions E2EE for them.
 * open then recreates the activity so the chat list reloads as that user, and opens a chat. Each
 * test switches users to check delivery on the other side's screen and through E2eeRepository, for
 * private chats, groups, channels, images, held voice clips and an offline send that
 * OfflineSendWorker delivers. The h2000dp qualifier gives a 2000dp-tall screen.
 */
package com.lanmenix.app

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasProgressBarRangeInfo
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onChildren
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onParent
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import android.content.Context
import androidx.work.Data
import androidx.work.ForegroundInfo
import androidx.work.ForegroundUpdater
import androidx.work.ListenableWorker
import androidx.work.ProgressUpdater
import androidx.work.WorkManager
import androidx.work.WorkerFactory
import androidx.startup.InitializationProvider
import androidx.work.WorkerParameters
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor
import com.lanmenix.app.data.local.OfflineSendWorker
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.data.repository.OrganizationRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.ui.screens.e2ee.formatVoiceDuration
import java.io.File
import java.util.UUID
import java.util.concurrent.Executors
import kotlin.random.Random
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The encrypted chat screen as the chat list opens it, several seeded users taking turns on one install. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "h2000dp")
class E2eeChatTest {
    /**
     * The chain below runs AppStart before this rule launches the activity.
     */
    private val compose = createAndroidComposeRule<MainActivity>()

    @get:Rule
    val rules: RuleChain = RuleChain.outerRule(AppStart()).around(compose)
    /**
     * Both repositories are lazy because the activity exists only after launch. They share one
     * storage, so they always act as whichever user signed in last.
     */
    private val storage by lazy { SecureTokenStorage(compose.activity) }
    private val e2ee by lazy { E2eeRepository(compose.activity, storage) }

    /**
     * Login stores the user first, because provision runs on the stored session.
     */
    private fun signIn(name: String) = runBlocking {
        storage.saveUser(AuthRepository(storage).login(HQ, name, "$name-pass-1"))
        e2ee.provision(HQ)
    }

    /** [name] signed in, the app restarted on the chat list, and [chat] opened from it. */
    private fun open(name: String, chat: String) {
        signIn(name)
        // Recreating makes every screen rebuild with the newly stored user.
        compose.activityRule.scenario.recreate()
        tap(chat)
        assertTrue(compose.advanceUntilShown("End-to-end encrypted", substring = true))
    }

    private fun tap(matcher: SemanticsMatcher) {
        assertTrue("$matcher", compose.advanceUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() })
        compose.onAllNodes(matcher).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tap(text: String) = tap(hasText(text))
    private fun back() = tap(hasContentDescription("Back"))

    private fun field(showing: String): SemanticsNodeInteraction {
        val node = hasSetTextAction() and hasText(showing)
        until { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() }
        return compose.onNode(node)
    }

    /**
     * On timeout the error lists every text on screen, instead of a bare false.
     */
    private fun until(done: () -> Boolean) {
        if (!compose.advanceUntil(done = done)) throw AssertionError("screen: ${compose.screenTexts()}")
    }

    private fun send(text: String) {
        field("Message").performTextInput(text)
        tap(hasContentDescription("Send"))
        until { compose.shows(text) }
    }

    private fun messageAction(message: String, action: String) {
        tap(message)
        tap(action)
    }

    /** alice and bob, each provisioned, with their private chat. */
    private fun privateChat(): String {
        // Bob signs in before alice, so he is provisioned while alice is the current user when
        // createPrivate runs.
        signIn("bob")
        signIn("alice")
        // The chat id is returned so tests can query that chat's messages directly.
        return runBlocking { OrganizationRepository(compose.activity, storage).createPrivate(HQ, "u-bob") }.chatId
    }

    @Test
    fun privateChatDeliversRepliesEditsDeletesReactionsAndPinsBothWays() {
        privateChat()
        // Each side finds the private chat under the other user's name.
        open("alice", "bob")
        send("hello bob")
        back()
        open("bob", "alice")
        assertTrue(compose.advanceUntilShown("hello bob"))
        messageAction("hello bob", "Reply")
        send("hi alice")
        assertTrue(compose.advanceUntilShown("↪ alice: hello bob"))
        messageAction("hi alice", "Edit")
        field("hi alice").performTextReplacement("hi again")
        tap("Save")
        send("oops")
        messageAction("oops", "Delete")
        // Here 👍 is chosen directly from the message's action menu.
        messageAction("hello bob", "👍")
        messageAction("hello bob", "Pin")
        // Checks bob's own screen first; the block after the switch checks that alice sees all the
        // same changes.
        until { compose.shows("Message deleted") && compose.shows("👍 1") && compose.shows("Pinned") && compose.shows("edited") }
        back()
        open("alice", "bob")
        until {
            compose.shows("hi again") && compose.shows("edited") && compose.shows("Message deleted") && !compose.shows("oops") &&
                compose.shows("👍 1") && compose.shows("Pinned")
        }
    }

    @Test
    fun pickedImageArrivesWithTheSameBytes() {
        val chatId = privateChat()
        open("alice", "bob")
        // 50,000 random bytes, so any altered byte fails the comparison below.
        val bytes = Random.nextBytes(50_000)
        val picked = File(compose.activity.cacheDir, "photo.png").apply { writeBytes(bytes) }
        tap(hasContentDescription("Attach file"))
        tap("Photo from gallery")
        val activity = shadowOf(compose.activity)
        until { activity.peekNextStartedActivityForResult() != null }
        val request = activity.nextStartedActivityForResult.intent
        // The gallery pick uses ACTION_GET_CONTENT, while the Any file pick in ChatHistoryTest
        // uses ACTION_OPEN_DOCUMENT.
        assertEquals(Intent.ACTION_GET_CONTENT, request.action)
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        assertTrue(compose.advanceUntilShown("photo.png"))
        back()
        open("bob", "alice")
        assertTrue(compose.advanceUntilShown("photo.png"))
        // the preview's own download of the same file ends first (two at once share its cache entry)
        until { compose.onAllNodes(hasProgressBarRangeInfo(ProgressBarRangeInfo.Indeterminate)).fetchSemanticsNodes().isEmpty() }
        // Bob's side has a single message, and its decrypted content carries the attachment
        // descriptor.
        val descriptor = runBlocking { e2ee.messages(HQ, chatId) }.single().content!!.attachment!!
        assertEquals("image" to "image/png", descriptor.mediaKind to descriptor.mimeType)
        // ensureAttachmentCached returns the cache key that openCachedStream reads the decrypted
        // bytes from.
        val key = runBlocking { e2ee.ensureAttachmentCached(HQ, chatId, descriptor) }
        assertArrayEquals(bytes, e2ee.openCachedStream(key).use { it.readBytes() })
    }

    @Test
    fun groupDeliversToEveryMemberAndAChannelReaderHasNoComposer() {
        // Carol and dave are provisioned before bob sends to the group; open then signs each of
        // them in again for their turn.
        listOf("carol", "dave").forEach(::signIn)
        open("bob", "Project team")
        send("kickoff at nine")
        back()
        listOf("carol", "dave").forEach { name ->
            open(name, "Project team")
            assertTrue(compose.advanceUntilShown("kickoff at nine"))
            back()
        }
        open("dave", "Announcements")
        assertTrue(compose.advanceUntilShown("No messages yet"))
        // The reader sees no "Message" field in the channel, so no composer is shown.
        assertFalse(compose.shows("Message"))
        back()
        open("carol", "Announcements")
        // Carol can post in the same channel; send waits for her text to show.
        send("welcome")
    }

    @Test
    fun aHeldMicSendsTheClipOnReleaseAndADragLeftCancelsIt() {
        // Granting RECORD_AUDIO in advance lets the mic record without a permission prompt.
        shadowOf(compose.activity.application).grantPermissions(Manifest.permission.RECORD_AUDIO)
        val chatId = privateChat()
        open("alice", "bob")
        // The mic is the last child of the Attach file button's parent. It is looked up on each
        // use because the tree changes between gestures.
        val mic = { compose.onNode(hasContentDescription("Attach file")).onParent().onChildren().onLast() }
        // Press, drag 400 px left, release: the hint must vanish without a clip being sent.
        mic().performTouchInput { down(center); moveBy(Offset(-400f, 0f)); up() }
        until { !compose.shows("Up to lock · left to cancel") }
        // The press below starts the recording, so its start time lies between before and the
        // moment after the hint shows.
        val before = System.currentTimeMillis()
        mic().performTouchInput { down(center) }
        until { compose.shows("Up to lock · left to cancel") }
        // The test stands in for the microphone: the clip goes where the recorder was told to write (the start time names it).
        val clip = Random.nextBytes(4_000)
        (before..System.currentTimeMillis()).forEach { File(compose.activity.cacheDir, "voice_outgoing/voice_$it.m4a").writeBytes(clip) }
        // Releasing the held mic sends the clip.
        mic().performTouchInput { up() }
        // The sent clip's label is matched as a substring.
        assertTrue(compose.advanceUntilShown("E2EE · AES-256-GCM", substring = true))
        back()
        open("bob", "alice")
        // read what the screen's own sync stored: a second sync of the same first message at once could find it opened but not yet cached
        until { runBlocking { e2ee.cachedMessages(HQ, chatId) }.isNotEmpty() }
        // Bob's cache holds a single message, a voice attachment.
        val voice = runBlocking { e2ee.cachedMessages(HQ, chatId) }.single().content!!.attachment!!
        assertEquals("voice", voice.mediaKind)
        // The screen shows the clip's duration formatted by formatVoiceDuration.
        assertTrue(compose.advanceUntilShown(formatVoiceDuration(voice.durationMs!!)))
        assertArrayEquals(clip, e2ee.openCachedStream(runBlocking { e2ee.ensureAttachmentCached(HQ, chatId, voice) }).use { it.readBytes() })
    }

    /** What WorkManager hands a worker it runs; this worker reports no progress and runs in the background only. */
    private fun workerParameters(): WorkerParameters {
        // One single-thread executor serves as both the background executor and the task executor.
        val executor = Executors.newSingleThreadExecutor()
        // A fresh id, empty input, no tags and zero run attempt and generation.
        return WorkerParameters(
            UUID.randomUUID(), Data.EMPTY, emptyList(), WorkerParameters.RuntimeExtras(), 0, 0, executor, Dispatchers.Default,
            WorkManagerTaskExecutor(executor),
            object : WorkerFactory() {
                // Returning null means this factory never builds a worker.
                override fun createWorker(appContext: Context, workerClassName: String, workerParameters: WorkerParameters) = null
            },
            object : ProgressUpdater {
                // error() throws, so any progress report fails the test.
                override fun updateProgress(context: Context, id: UUID, data: Data) = error("no progress")
            },
            object : ForegroundUpdater {
                // error() throws here too, so a request to run in the foreground also fails the
                // test.
                override fun setForegroundAsync(context: Context, id: UUID, foregroundInfo: ForegroundInfo) = error("no foreground")
            },
        )
    }

    @Test
    fun aSendWhileTheServerIsDownIsQueuedAndTheWorkerDeliversIt() {
        // Robolectric creates no manifest provider by itself: start WorkManager as the manifest declares it.
        if (!WorkManager.isInitialized()) Robolectric.setupContentProvider(InitializationProvider::class.java)
        // The private chat is created while the server is still up.
        val chatId = privateChat()
        open("alice", "bob")
        Stub.down(true)
        field("Message").performTextInput("sent offline")
        tap(hasContentDescription("Send"))
        // Waits for either outcome; the next line then requires the Queued state and prints the
        // screen texts if it is missing.
        until { compose.shows("Queued") || compose.shows("Unable to send", substring = true) }
        assertTrue(compose.screenTexts().toString(), compose.shows("sent offline") && compose.shows("Queued"))
        // more than the worker fetches at once
        runBlocking { repeat(25) { e2ee.sendText(HQ, chatId, "u-bob", "later $it") } }
        Stub.down(false)
        // The worker runs directly rather than through WorkManager, after the server is back, and
        // must report success.
        assertEquals(ListenableWorker.Result.success(), runBlocking { OfflineSendWorker(compose.activity, workerParameters()).doWork() })
        back()
        open("bob", "alice")
        assertTrue(compose.advanceUntilShown("sent offline"))
        // All 25 later messages reached the chat, not only the first batch the worker fetches.
        assertEquals(25, runBlocking { e2ee.messages(HQ, chatId) }.count { it.content?.text?.startsWith("later") == true })
    }
}
