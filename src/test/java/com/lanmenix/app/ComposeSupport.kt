package com.lanmenix.app

import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.SemanticsNodeInteractionsProvider
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.performSemanticsAction
import androidx.compose.ui.semantics.SemanticsActions
import org.junit.Assert.assertTrue

/** Every text on screen, in tree order. */
fun SemanticsNodeInteractionsProvider.screenTexts(): List<String> =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes()
        .flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/**
 * Advances the paused compose clock in steps, giving background work (network, disk) real time,
 * until [done] holds; the network screen's sphere animates forever, so the clock never idles.
 * Each step applies the state a click wrote: Compose leaves that to its one main dispatcher per
 * JVM, which Robolectric's reset between tests can leave with a dropped task, stalled for good.
 */
fun ComposeTestRule.advanceUntil(timeoutMs: Long = 30_000, done: () -> Boolean): Boolean {
    mainClock.autoAdvance = false
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        Snapshot.sendApplyNotifications()
        mainClock.advanceTimeBy(100)
        if (done()) return true
        Thread.sleep(20)
    }
    return done()
}

fun ComposeTestRule.shows(text: String, substring: Boolean = false): Boolean =
    onAllNodes(hasText(text, substring = substring), useUnmergedTree = true).fetchSemanticsNodes().isNotEmpty()

fun ComposeTestRule.advanceUntilShown(text: String, timeoutMs: Long = 30_000, substring: Boolean = false): Boolean =
    advanceUntil(timeoutMs) { shows(text, substring) }

/** Clicks the one clickable node with this text, once there is exactly one (dialogs included). */
fun ComposeTestRule.tap(text: String) {
    val node = hasText(text) and hasClickAction()
    assertTrue(text, advanceUntil { onAllNodes(node).fetchSemanticsNodes().size == 1 })
    onNode(node).performSemanticsAction(SemanticsActions.OnClick)
}
