/*
 * Drives the chat-history screen of c-ops inside a bare ComponentActivity. open() resets the seed
 * and signs alice in straight through AuthRepository. It then hosts a small NavHost whose start
 * destination navigates at once to the chat-history route, which the production entry renders.
 * Tests act only through the UI, using the tap, field, type and send helpers. They check the
 * results on screen and on the server, through repositories that share the screen's
 * SecureTokenStorage. The tick state goes to the entry, and a test raises it to stand for a
 * realtime event.
 */
package com.lanmenix.app

import android.app.Activity
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.material3.Text
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isNotEnabled
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.lanmenix.app.data.files.AttachmentOrigin
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.repository.ChatRepository
import com.lanmenix.app.data.repository.FileRepository
import com.lanmenix.app.data.repository.MessageRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import com.lanmenix.app.i18n.LanguageProvider
import com.lanmenix.app.ui.navigation.AppNavGraphChatHistoryEntry
import com.lanmenix.app.ui.navigation.Routes
import com.lanmenix.app.ui.navigation.chatRoute
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** The chat-history screen of the server-readable chat c-ops, as alice, as AppNavGraph opens it. */
@RunWith(RobolectricTestRunner::class)
class ChatHistoryTest {
    /**
     * The rule launches the activity, and storage and messages below are lazy because
     * compose.activity is not available until then.
     */
    @get:Rule
    val compose = createAndroidComposeRule<ComponentActivity>()
    private val hq = "https://hq.sample-org.example"
    private val storage by lazy { SecureTokenStorage(compose.activity) }
    private val messages by lazy { MessageRepository(storage) }
    /**
     * Handed to the screen's entry; each increment counts as one realtime event for the file-list
     * test.
     */
    private val tick = mutableIntStateOf(0)

    @Before
    fun open() {
        Stub.reset()
        // Only the user and its tokens are stored here; no network is saved, so the server URL is
        // passed to the entry and to every repository call.
        runBlocking { storage.saveUser(AuthRepository(storage).login(hq, "alice", "alice-pass-1")) }
        // The language as MainActivity provides it (a language another test chose stays in LanguageControl).
        compose.setContent { LanguageProvider {
            val nav = rememberNavController()
            NavHost(nav, "start") {
                // LaunchedEffect(Unit) runs once, so the start destination navigates a single time
                // with the chat id, title and the role "member".
                composable("start") { LaunchedEffect(Unit) { nav.navigate(chatRoute("c-ops", "Operations desk", "member")) } }
                // The ChatHistory route uses the app's own entry; invoke(this, it) hands it the
                // composable scope and the back-stack entry.
                composable(Routes.ChatHistory) { AppNavGraphChatHistoryEntry(hq, nav, tick).invoke(this, it) }
                // ChatInfo is replaced by plain text carrying the chatId argument, so the last
                // test can confirm that the info icon navigates with c-ops.
                composable(Routes.ChatInfo) { Text("Info of ${it.arguments?.getString("chatId")}") }
            }
        } }
        // The empty chat is the baseline for the later counts, such as exactly one message in
        // c-ops after a retry.
        assertTrue(compose.advanceUntilShown("No messages yet"))
    }

    /**
     * Waits for at least one match, then fires the OnClick semantics action on the first one; the
     * assertion message is the matcher's description.
     */
    private fun tap(matcher: SemanticsMatcher) {
        assertTrue("$matcher", compose.advanceUntil { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() })
        compose.onAllNodes(matcher).onFirst().performSemanticsAction(SemanticsActions.OnClick)
    }
    private fun tap(text: String) = tap(hasText(text))
    private fun icon(description: String) = tap(hasContentDescription(description))

    /**
     * Matches only editable nodes showing this text, whether that is the placeholder "Message" or
     * the current content, as when the editor is prefilled with "hello bob" for an edit.
     */
    private fun field(showing: String): SemanticsNodeInteraction {
        val node = hasSetTextAction() and hasText(showing)
        assertTrue(compose.advanceUntil { compose.onAllNodes(node).fetchSemanticsNodes().isNotEmpty() })
        return compose.onNode(node)
    }

    private fun type(text: String) {
        field("Message").performTextInput(text)
        icon("Send")
    }

    /**
     * Waits until the text is shown and both the "Sending…" and "Sent" labels are gone, so the
     * next step acts on a finished send.
     */
    private fun send(text: String) {
        type(text)
        assertTrue(compose.advanceUntil { compose.shows(text) && !compose.shows("Sending…") && !compose.shows("Sent") })
    }

    @Test
    fun sendReplyEditDeleteAndTheChatIsRead() {
        send("hello bob")
        // Sending also marks the chat read: the server's c-ops entry now has a lastReadTime.
        assertNotNull(runBlocking { ChatRepository(storage).getChats(hq) }.single { it.chatId == "c-ops" }.lastReadTime)
        tap("hello bob")
        tap("Reply")
        send("see above")
        // A reply shows its quote as "↪ author: text".
        assertTrue(compose.advanceUntilShown("↪ alice: hello bob"))
        tap("hello bob")
        tap("Edit")
        field("hello bob").performTextReplacement("hello again")
        tap("Save")
        assertTrue(compose.advanceUntil { compose.shows("hello again") && compose.shows("edited", substring = true) })
        tap("hello again")
        tap("Delete")
        // The first Delete is the message action; the second is the button of the confirmation
        // dialog titled "Delete message?".
        assertTrue(compose.advanceUntilShown("Delete message?"))
        tap("Delete")
        // A deleted message leaves a "Message deleted" placeholder instead of vanishing.
        assertTrue(compose.advanceUntil { compose.shows("Message deleted") && !compose.shows("hello again") })
    }

    @Test
    fun reactionOnAndOffPinAndThePinsPanel() {
        send("ship it")
        tap("ship it")
        tap("React")
        // Picking 👍 adds a chip reading "👍 1"; tapping that chip removes the reaction, so the chip
        // disappears.
        tap("👍")
        tap("👍 1")
        assertTrue(compose.advanceUntil { !compose.shows("👍 1") })
        tap("ship it")
        tap("Pin")
        // A pinned message brings up a bar whose text starts with "Pinned ·", so it is matched as
        // a substring.
        assertTrue(compose.advanceUntilShown("Pinned ·", substring = true))
        icon("Pinned messages")
        assertTrue(compose.advanceUntilShown("alice: ship it"))
        tap("Close")
        tap("ship it")
        tap("Unpin")
        assertTrue(compose.advanceUntil { !compose.shows("Pinned ·", substring = true) })
    }

    @Test
    fun forwardIntoAnotherChatAndSearch() {
        send("alpha report")
        send("beta notes")
        tap("alpha report")
        tap("Forward")
        tap("HR desk")
        assertTrue(compose.advanceUntilShown("Message forwarded to HR desk"))
        // On the server, c-hr holds exactly one message. Its display text is the original, and its
        // forward preview names the source chat.
        val forwarded = runBlocking { messages.getHistory(hq, "c-hr") }.single()
        assertEquals("alpha report" to "Operations desk", messages.displayText(forwarded) to forwarded.forwardPreview?.chatTitle)

        icon("Search messages")
        // The query is uppercase while the message is lowercase, so the match that follows shows
        // the search ignores case.
        field("Search in this chat").performTextInput("ALPHA")
        icon("Run search")
        assertTrue(compose.advanceUntil { compose.shows("alpha report") && !compose.shows("beta notes") })
    }

    @Test
    fun pickedFileIsUploadedListedDownloadedWithTheSameBytesAndOpened() {
        // "quarterly figures\n" is 18 bytes, so 8000 repeats give 144,000 bytes.
        val bytes = "quarterly figures\n".repeat(8000).toByteArray()
        val picked = File(compose.activity.cacheDir, "figures.txt").apply { writeBytes(bytes) }
        icon("Attach file")
        tap("Any file")
        val activity = shadowOf(compose.activity)
        // Robolectric records started activities instead of running them. The picker request is
        // polled here and answered below with the file's Uri.
        assertTrue(compose.advanceUntil { activity.peekNextStartedActivityForResult() != null })
        val request = activity.nextStartedActivityForResult.intent
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, request.action)
        activity.receiveResult(request, Activity.RESULT_OK, Intent().setData(Uri.fromFile(picked)))
        tap("Files")
        assertTrue(compose.advanceUntilShown("figures.txt"))

        // A device that never held the file: the download fills the secure cache.
        val files = FileRepository(compose.activity, storage)
        // The upload runs in the background, so the server list is polled until the file appears.
        assertTrue(compose.advanceUntil { runBlocking { files.listDemoFiles(hq, "c-ops") }.isNotEmpty() })
        val fileId = runBlocking { files.listDemoFiles(hq, "c-ops") }.single().fileId
        // Dropping the local copy makes the Download button fetch the file from the server.
        files.removeCached(fileId)
        icon("Refresh files")
        icon("Download file")
        assertTrue(compose.advanceUntilShown("figures.txt saved to the protected cache"))
        assertArrayEquals(bytes, files.openCachedStream(fileId).use { it.readBytes() })

        icon("Open file")
        assertTrue(compose.advanceUntil { activity.peekNextStartedActivity()?.action == Intent.ACTION_VIEW })
        val view = activity.nextStartedActivity
        // Only the part up to the last slash is compared, leaving out the final path segment; the
        // MIME type comes out as text/plain.
        assertEquals("content://com.lanmenix.app.files/opened/" to "text/plain", view.data.toString().substringBeforeLast('/') + "/" to view.type)
    }

    @Test
    fun aRealtimeEventDuringTheFileListsReloadLeavesTheListWithNoErrorRow() {
        val files = FileRepository(compose.activity, storage)
        val picked = File(compose.activity.cacheDir, "plan.txt").apply { writeText("plan") }
        // Uploads through FileRepository before the Files tab opens, ignoring progress, so the
        // list has one entry to keep.
        runBlocking { files.uploadDemoFile(hq, "c-ops", files.prepareAttachment(Uri.fromFile(picked), AttachmentOrigin.Document), "plan") { _, _ -> } }
        tap("Files")
        assertTrue(compose.advanceUntilShown("plan.txt"))
        // One event reloads the list, which the server answers late; a second lands during that load.
        Stub.slow("/demo-files", 1000)
        tick.intValue += 1
        val reloading = hasContentDescription("Refresh files") and isNotEnabled()
        // A disabled refresh icon marks a load in flight; the second event is raised only once
        // that is seen.
        assertTrue(compose.advanceUntil { compose.onAllNodes(reloading).fetchSemanticsNodes().isNotEmpty() })
        tick.intValue += 1
        // Stops on either outcome. The lines after it require that the load ended with no error
        // and that plan.txt is still listed.
        assertTrue(compose.advanceUntil { compose.shows("Unable to load files", substring = true) || compose.onAllNodes(reloading).fetchSemanticsNodes().isEmpty() })
        assertFalse(compose.shows("Unable to load files", substring = true))
        assertTrue(compose.shows("plan.txt"))
    }

    @Test
    fun sendFailsWhileTheServerIsDownAndTheRetrySucceeds() {
        // The try/finally brings the server back up even if the assertion fails.
        Stub.down(true)
        try {
            type("are you there")
            assertTrue(compose.advanceUntil { compose.shows("Retry") && compose.shows("Unable to send message", substring = true) })
        } finally {
            Stub.down(false)
        }
        tap("Retry")
        assertTrue(compose.advanceUntil { compose.shows("are you there") && !compose.shows("Retry") && !compose.shows("Sending…") })
        // After the retry the server holds exactly one message, so the failed attempt stored none.
        assertEquals(1, runBlocking { messages.getHistory(hq, "c-ops") }.size)
        icon("Chat info")
        assertTrue(compose.advanceUntilShown("Info of c-ops"))
    }
}
