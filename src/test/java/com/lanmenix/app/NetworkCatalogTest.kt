/*
 * Checks the network catalog on the selection screen and in NetworkRepository. Choosing LANMENIX
 * saves the catalog's active network, an inactive node opens its dialog, a failing catalog yields
 * the demo network, and only active entries are loaded. Each test resets Stub first, and loaded()
 * waits out the loading text before any node is clicked.
 */
package com.lanmenix.app

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performSemanticsAction
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.repository.NetworkRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NetworkCatalogTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Before
    fun seed() = Stub.reset()

    private fun loaded() = compose.advanceUntil { !compose.shows("Loading networks") }

    @Test
    fun lanmenixContinuesWithTheCatalogsActiveNetwork() {
        loaded()
        // performSemanticsAction calls the node's click handler directly instead of injecting a
        // touch at its position.
        compose.onNodeWithText("LANMENIX").performSemanticsAction(SemanticsActions.OnClick)
        // Waits until storage holds a selection; the saved values are then read from a new storage
        // instance.
        compose.advanceUntil { SecureTokenStorage(compose.activity).selectedNetwork() != null }
        val saved = SecureTokenStorage(compose.activity).selectedNetwork()
        assertEquals("sample-hq", saved?.networkId)
        assertEquals("https://hq.sample-org.example", saved?.serverUrl)
    }

    @Test
    fun inactiveNodeShowsItsDialog() {
        loaded()
        compose.onNodeWithText("SQB").performSemanticsAction(SemanticsActions.OnClick)
        assertTrue(compose.advanceUntilShown("This organization is not connected to LANMENIX yet.", substring = true))
    }

    @Test
    fun catalogFailureFallsBackToDemo() = runBlocking {
        Stub.down(true)
        // finally brings Stub back up even when the assertion fails.
        try {
            assertEquals(listOf(NetworkDto.Demo), NetworkRepository().loadNetworks())
        } finally {
            Stub.down(false)
        }
    }

    @Test
    fun catalogKeepsOnlyActiveNetworks() = runBlocking {
        // SQB, the inactive node clicked in the dialog test, must not be among them.
        assertEquals(listOf("sample-hq"), NetworkRepository().loadNetworks().map { it.networkId })
    }
}
