package com.lanmenix.app

import androidx.arch.core.executor.ArchTaskExecutor
import androidx.arch.core.executor.DefaultTaskExecutor
import androidx.test.core.app.ApplicationProvider
import com.lanmenix.app.data.api.dto.NetworkDto
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.runBlocking
import org.junit.rules.ExternalResource

const val HQ = "https://hq.sample-org.example"
val hqNetwork = NetworkDto("sample-hq", "Sample Org HQ", "Sample Org", HQ, "active", true)

/**
 * Before the activity starts: the server back to its seed and, with [signedInAs], that user signed
 * in on the HQ network as the app leaves it. The compose rule resumes the app's coroutines on the
 * thread a network call finished on (a device resumes them on the main thread), so navigation after
 * a request is let through from any thread.
 */
class AppStart(private val signedInAs: String? = "alice") : ExternalResource() {
    override fun before() {
        Stub.reset()
        ArchTaskExecutor.getInstance().setDelegate(object : DefaultTaskExecutor() {
            override fun isMainThread() = true
        })
        val user = signedInAs ?: return
        val storage = SecureTokenStorage(ApplicationProvider.getApplicationContext())
        storage.saveUser(runBlocking { AuthRepository(storage).login(HQ, user, "$user-pass-1") })
        storage.saveNetwork(hqNetwork)
    }

    override fun after() = ArchTaskExecutor.getInstance().setDelegate(null)
}
