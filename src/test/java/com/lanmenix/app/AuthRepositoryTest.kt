/*
 * Checks AuthRepository.login against the seeded server under Robolectric. With the right password
 * it returns the user and leaves both tokens in SecureTokenStorage; with a wrong one it throws the
 * server's message and leaves no access token.
 */
package com.lanmenix.app

import androidx.test.core.app.ApplicationProvider
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AuthRepositoryTest {
    private val storage = SecureTokenStorage(ApplicationProvider.getApplicationContext())
    private val hq = "https://hq.sample-org.example"

    /**
     * Runs before each test, so both tests start from the same seeded server state.
     */
    @Before
    fun seed() = Stub.reset()

    @Test
    fun rightPasswordStoresTheTokensAndReturnsTheUser() = runBlocking {
        val user = AuthRepository(storage).login(hq, "alice", "alice-pass-1")
        assertEquals("alice" to "Treasury", user.username to user.department)
        assertNotNull(storage.accessToken())
        assertNotNull(storage.refreshToken())
    }

    @Test
    fun wrongPasswordThrowsTheServersMessageAndStoresNothing() = runBlocking {
        // runCatching turns the failure into a value, so the test can check its message rather
        // than fail on the throw.
        val error = runCatching { AuthRepository(storage).login(hq, "alice", "wrong") }.exceptionOrNull()
        assertEquals("Invalid username or password", error?.message)
        assertNull(storage.accessToken())
    }
}
