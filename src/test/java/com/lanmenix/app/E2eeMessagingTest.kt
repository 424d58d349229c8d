package com.lanmenix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanmenix.app.crypto.v1.CryptoEncoding
import com.lanmenix.app.crypto.v1.Curve25519Primitives
import com.lanmenix.app.crypto.v1.E2eeContent
import com.lanmenix.app.crypto.v1.E2eePreKeyBundle
import com.lanmenix.app.crypto.v1.X3dh
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import java.io.File
import java.io.IOException
import kotlin.random.Random
import kotlinx.coroutines.runBlocking
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Two accounts on one install: signing in as the other user switches every store's account scope. */
@RunWith(RobolectricTestRunner::class)
class E2eeMessagingTest {
    private val hq = "https://hq.sample-org.example"
    private val context: Context = ApplicationProvider.getApplicationContext()
    private val storage = SecureTokenStorage(context)
    private val e2ee = E2eeRepository(context, storage)

    @Before
    fun seed() = Stub.reset()

    private suspend fun signIn(name: String) {
        storage.saveUser(AuthRepository(storage).login(hq, name, "$name-pass-1"))
        e2ee.provision(hq)
    }

    @Test
    fun textAndReplyReachOnlyTheAddressedDevices() = runBlocking<Unit> {
        signIn("bob")
        signIn("alice")
        val hello = e2ee.sendText(hq, "c-ops", "u-bob", "hello bob")
        signIn("bob")
        assertEquals("hello bob", e2ee.messages(hq, "c-ops").single().content?.text)
        e2ee.sendReply(hq, "c-ops", "u-alice", hello, "hi alice")
        signIn("alice")
        val reply = e2ee.messages(hq, "c-ops").last().content
        assertEquals(listOf("hi alice", hello), listOf(reply?.text, reply?.replyTo))
        storage.restoreDeviceInstallationId("bob-tablet")
        signIn("bob")
        assertEquals("This encrypted message was not addressed to this device.", e2ee.messages(hq, "c-ops").first().error)
    }

    @Test
    fun attachmentArrivesIntactAndChangedCiphertextIsRefused() = runBlocking<Unit> {
        signIn("bob")
        signIn("alice")
        val source = File(context.cacheDir, "report.bin").apply { writeBytes(Random.nextBytes(200_000)) }
        val sent = e2ee.uploadAttachment(hq, "c-ops", source, "report.bin", "application/octet-stream")
        e2ee.sendContent(hq, "c-ops", "u-bob", E2eeContent(type = "file", attachment = sent))
        signIn("bob")
        val descriptor = e2ee.messages(hq, "c-ops").single().content!!.attachment!!
        val key = e2ee.ensureAttachmentCached(hq, "c-ops", descriptor)
        assertArrayEquals(source.readBytes(), e2ee.openCachedStream(key).use { it.readBytes() })

        val api = ApiFactory.create(hq) { storage.accessToken() }
        val cipher = api.downloadE2eeAttachment("c-ops", descriptor.fileId).body()!!.bytes().apply { this[size / 2] = (this[size / 2] + 1).toByte() }
        val blob = MultipartBody.Part.createFormData("blob", "ciphertext.bin", cipher.toRequestBody())
        val changed = descriptor.copy(fileId = api.uploadE2eeAttachment("c-ops", "changed".toRequestBody(), blob).fileId!!)
        assertThrows(IOException::class.java) { runBlocking { e2ee.ensureAttachmentCached(hq, "c-ops", changed) } }
        val wrongHash = descriptor.copy(sha256 = "0".repeat(64))
        assertEquals("Attachment integrity check failed", assertThrows(IllegalStateException::class.java) { runBlocking { e2ee.ensureAttachmentCached(hq, "c-ops", wrongHash) } }.message)
    }

    @Test
    fun x3dhRefusesABundleWhoseSignedPrekeySignatureFails() {
        val (identity, signedPrekey) = List(2) { Curve25519Primitives.generateX25519KeyPair() }
        val signing = Curve25519Primitives.generateEd25519KeyPair()
        val bundle = E2eePreKeyBundle(
            deviceId = "d-bob", registrationId = 1,
            identityDhPublic = CryptoEncoding.b64Url(identity.publicKey), identitySigningPublic = CryptoEncoding.b64Url(signing.publicKey),
            signedPrekeyId = 1, signedPrekeyPublic = CryptoEncoding.b64Url(signedPrekey.publicKey),
            // signed by the right key, but over another prekey
            signedPrekeySignature = CryptoEncoding.b64Url(Curve25519Primitives.signEd25519(signing.privateKey, identity.publicKey)),
        )
        val refused = assertThrows(IllegalArgumentException::class.java) { X3dh.initiate("c-ops", "d-alice", "d-bob", identity.privateKey, bundle) }
        assertEquals("Remote signed prekey signature is invalid", refused.message)
    }
}
