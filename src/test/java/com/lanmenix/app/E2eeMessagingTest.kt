/*
 * Exercises end-to-end encryption on one Robolectric install where bob and alice take turns as the
 * signed-in user through one SecureTokenStorage and one E2eeRepository. The repository tests send
 * with sendText, sendReply, sendContent and uploadAttachment, then read back with messages and
 * ensureAttachmentCached. Each receiver therefore has to sign in and provision before the sender
 * encrypts for them. The last three tests drive X3dh, DoubleRatchet and E2eeSessionManager
 * directly with freshly generated Curve25519 keys.
 */
package com.lanmenix.app

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import com.lanmenix.app.crypto.v1.CryptoEncoding
import com.lanmenix.app.crypto.v1.Curve25519Primitives
import com.lanmenix.app.crypto.v1.DoubleRatchet
import com.lanmenix.app.crypto.v1.E2eeContent
import com.lanmenix.app.crypto.v1.E2eePreKeyBundle
import com.lanmenix.app.crypto.v1.E2eeSessionManager
import com.lanmenix.app.crypto.v1.RatchetHeader
import com.lanmenix.app.crypto.v1.RatchetState
import com.lanmenix.app.crypto.v1.X3dh
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.dto.E2eeMessageDto
import com.lanmenix.app.data.local.EncryptedHistoryRepository
import com.lanmenix.app.data.local.LanmenixDatabase
import com.lanmenix.app.data.repository.AuthRepository
import com.lanmenix.app.data.repository.E2eeRepository
import com.lanmenix.app.data.secure.SecureTokenStorage
import java.io.File
import java.io.IOException
import java.security.MessageDigest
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
    /**
     * One repository serves every account in a test; the user changes only through storage in
     * signIn.
     */
    private val e2ee = E2eeRepository(context, storage)

    @Before
    fun seed() = Stub.reset()

    /**
     * Logs in with the seeded password pattern name-pass-1, e.g. bob-pass-1, saves the user and
     * only then provisions, so provision is called with that user already in storage.
     */
    private suspend fun signIn(name: String) {
        storage.saveUser(AuthRepository(storage).login(hq, name, "$name-pass-1"))
        e2ee.provision(hq)
    }

    @Test
    fun textAndReplyReachOnlyTheAddressedDevices() = runBlocking<Unit> {
        // bob signs in first so that his device is provisioned before alice encrypts for him.
        signIn("bob")
        signIn("alice")
        val hello = e2ee.sendText(hq, "c-ops", "u-bob", "hello bob")
        signIn("bob")
        assertEquals("hello bob", e2ee.messages(hq, "c-ops").single().content?.text)
        // hello, the value sendText returned, is passed as the reply target and must come back as
        // replyTo on alice's side.
        e2ee.sendReply(hq, "c-ops", "u-alice", hello, "hi alice")
        signIn("alice")
        val reply = e2ee.messages(hq, "c-ops").last().content
        assertEquals(listOf("hi alice", hello), listOf(reply?.text, reply?.replyTo))
        // A new installation id makes bob's next sign-in a second device, bob-tablet, which did
        // not exist when either message was encrypted, so the first message must report it was not
        // addressed here.
        storage.restoreDeviceInstallationId("bob-tablet")
        signIn("bob")
        assertEquals("This encrypted message was not addressed to this device.", e2ee.messages(hq, "c-ops").first().error)
    }

    /** The E2EE stores' key for [userId] on this install. */
    private fun scope(userId: String) = MessageDigest.getInstance("SHA-256")
        .digest("$hq|$userId|${storage.deviceInstallationId()}".toByteArray()).joinToString("") { "%02x".format(it) }

    @Test
    fun syncGoesPastAMessageThatCanNeverBeOpenedAndAQueuedPlaceholderKeepsTheStoredProgress() = runBlocking<Unit> {
        signIn("bob")
        signIn("alice")
        e2ee.sendText(hq, "c-ops", "u-bob", "one")
        signIn("bob")
        // This read opens "one" as bob before alice's side of the session is deleted.
        e2ee.messages(hq, "c-ops")
        // alice's device loses its session with bob's: her next messages start one that bob's device can't open
        E2eeSessionManager(context).deleteSession(scope("u-alice"), "c-ops", storage.deviceInstallationId())
        signIn("alice")
        e2ee.sendText(hq, "c-ops", "u-bob", "two")
        signIn("bob")
        e2ee.sendText(hq, "c-ops", "u-alice", "three")
        // the failure is shown by the sync that met it, and not kept
        assertEquals(listOf(listOf("one", null, "three"), listOf("one", "three")), List(2) { e2ee.messages(hq, "c-ops").map { it.content?.text } })
        // A lambda, so every call reads the DAO afresh; runBlocking wraps allChats so it can be
        // called from plain code.
        val chats = { runBlocking { LanmenixDatabase.get(context).historyDao().allChats(scope("u-bob")) } }
        // processed is the lastSequence after both syncs, with the unopenable message already
        // passed.
        val processed = chats().single().lastSequence
        // what a send queued offline stores: its placeholder's sequence does not count
        val placeholder = E2eeMessageDto("local:1", "c-ops", "u-bob", senderDeviceId = "d-bob", clientMessageId = "1", sequence = Long.MAX_VALUE)
        // Stored under bob's scope with status queued, it must leave lastSequence at processed
        // even though Long.MAX_VALUE is above any real sequence.
        EncryptedHistoryRepository(context).store(scope("u-bob"), "c-ops", listOf(E2eeRepository.DecryptedE2eeMessage(placeholder, E2eeContent(type = "text", text = "later"), null, "queued")))
        assertEquals(processed, chats().single().lastSequence)
    }

    @Test
    fun attachmentArrivesIntactAndChangedCiphertextIsRefused() = runBlocking<Unit> {
        signIn("bob")
        signIn("alice")
        // 200,000 random bytes in the cache dir are the reference for the byte-for-byte comparison
        // below.
        val source = File(context.cacheDir, "report.bin").apply { writeBytes(Random.nextBytes(200_000)) }
        val sent = e2ee.uploadAttachment(hq, "c-ops", source, "report.bin", "application/octet-stream")
        e2ee.sendContent(hq, "c-ops", "u-bob", E2eeContent(type = "file", attachment = sent))
        signIn("bob")
        val descriptor = e2ee.messages(hq, "c-ops").single().content!!.attachment!!
        // ensureAttachmentCached returns the cache key that openCachedStream reads; use closes the
        // stream once it has been read.
        val key = e2ee.ensureAttachmentCached(hq, "c-ops", descriptor)
        assertArrayEquals(source.readBytes(), e2ee.openCachedStream(key).use { it.readBytes() })

        val api = ApiFactory.create(hq) { storage.accessToken() }
        // Adds 1 to the middle byte of the downloaded ciphertext; toByte wraps, so 127 becomes
        // -128 and the byte always changes.
        val cipher = api.downloadE2eeAttachment("c-ops", descriptor.fileId).body()!!.bytes().apply { this[size / 2] = (this[size / 2] + 1).toByte() }
        val blob = MultipartBody.Part.createFormData("blob", "ciphertext.bin", cipher.toRequestBody())
        // Only fileId changes, so the tampered blob is fetched with the descriptor's other fields
        // and has to fail with an IOException.
        val changed = descriptor.copy(fileId = api.uploadE2eeAttachment("c-ops", "changed".toRequestBody(), blob).fileId!!)
        assertThrows(IOException::class.java) { runBlocking { e2ee.ensureAttachmentCached(hq, "c-ops", changed) } }
        // This copy keeps the intact fileId and replaces only sha256, so the exact message
        // asserted is the integrity refusal.
        val wrongHash = descriptor.copy(sha256 = "0".repeat(64))
        assertEquals("Attachment integrity check failed", assertThrows(IllegalStateException::class.java) { runBlocking { e2ee.ensureAttachmentCached(hq, "c-ops", wrongHash) } }.message)
    }

    @Test
    fun x3dhRefusesABundleWhoseSignedPrekeySignatureFails() {
        // identity and signedPrekey are two independent X25519 pairs; signing is the Ed25519 pair
        // whose public key the bundle advertises.
        val (identity, signedPrekey) = List(2) { Curve25519Primitives.generateX25519KeyPair() }
        val signing = Curve25519Primitives.generateEd25519KeyPair()
        val bundle = E2eePreKeyBundle(
            deviceId = "d-bob", registrationId = 1,
            identityDhPublic = CryptoEncoding.b64Url(identity.publicKey), identitySigningPublic = CryptoEncoding.b64Url(signing.publicKey),
            signedPrekeyId = 1, signedPrekeyPublic = CryptoEncoding.b64Url(signedPrekey.publicKey),
            // signed by the right key, but over another prekey
            signedPrekeySignature = CryptoEncoding.b64Url(Curve25519Primitives.signEd25519(signing.privateKey, identity.publicKey)),
        )
        // The expected message ties the refusal to the signed prekey signature, not to any other
        // argument.
        val refused = assertThrows(IllegalArgumentException::class.java) { X3dh.initiate("c-ops", "d-alice", "d-bob", identity.privateKey, bundle) }
        assertEquals("Remote signed prekey signature is invalid", refused.message)
    }

    @Test
    fun lateMessagesOfThePeersPreviousChainStillOpen() {
        // Both states share one random 32-byte root; alice starts as initiator with bob's public
        // key, bob as responder with alice's.
        val root = Random.nextBytes(32)
        val (aliceKey, bobKey) = List(2) { Curve25519Primitives.generateX25519KeyPair() }
        var alice = DoubleRatchet.initiatorState(root, aliceKey.privateKey, aliceKey.publicKey, bobKey.publicKey)
        var bob = DoubleRatchet.responderState(root, bobKey.privateKey, bobKey.publicKey, aliceKey.publicKey)
        val template = RatchetHeader(type = "ratchet", chatId = "c-ops", senderDeviceId = "d-alice", recipientDeviceId = "d-bob", ratchetPublic = "", previousChainLength = 0, messageNumber = 0)
        // Every send starts from the same template, with blank ratchetPublic and zero counters,
        // and the returned state is stored back to advance the chain.
        fun send(from: RatchetState, text: String) = DoubleRatchet.encrypt(from, template, CryptoEncoding.utf8(text))
        // Alice sends m0 to m9 on her first sending chain, keeping each new state; bob receives
        // only m0 for now.
        val first = (0..9).map { send(alice, "m$it").also { sent -> alice = sent.state }.envelope }
        bob = DoubleRatchet.decrypt(bob, first[0]).state
        // bob's reply and then alice's "next chain" message move each side onto a new chain, so m1
        // to m9 now belong to alice's previous chain.
        alice = DoubleRatchet.decrypt(alice, send(bob, "reply").also { bob = it.state }.envelope).state
        bob = DoubleRatchet.decrypt(bob, send(alice, "next chain").also { alice = it.state }.envelope).state
        // Both late messages are decrypted from the same bob state, since the map never reassigns
        // bob: m9 first, then m1, each opened independently.
        assertEquals(listOf("m9", "m1"), listOf(first[9], first[1]).map { CryptoEncoding.text(DoubleRatchet.decrypt(bob, it).plaintext) })
    }

    @Test
    fun anInitialMessageOpensAfterAPrekeyRotationAndAfterAFailedFirstTry() {
        val sessions = E2eeSessionManager(context)
        // Both local bundles exist before the envelope is built; bob's supplies the keys and his
        // first one-time prekey.
        sessions.localBundle("alice", "d-alice")
        val bob = sessions.localBundle("bob", "d-bob")
        val bundle = E2eePreKeyBundle(
            deviceId = "d-bob", registrationId = bob.registrationId,
            identityDhPublic = bob.identityDhPublic, identitySigningPublic = bob.identitySigningPublic,
            signedPrekeyId = bob.signedPrekeyId, signedPrekeyPublic = bob.signedPrekeyPublic, signedPrekeySignature = bob.signedPrekeySignature,
            oneTimePrekeyId = bob.oneTimePrekeys[0].prekeyId, oneTimePrekeyPublic = bob.oneTimePrekeys[0].publicKey,
        )
        // initial is built against bob's keys as they stood before rotateLocalPrekeys, which runs
        // next.
        val initial = sessions.prepareInitialEnvelope("alice", "c-ops", "d-alice", bundle, E2eeContent(type = "text", text = "hello")).envelope
        sessions.rotateLocalPrekeys("bob", "d-bob")
        // damaged keeps the header of initial with its ciphertext swapped for 32 bytes; it must
        // throw, and the undamaged envelope must still open afterwards, so a failed try must not
        // use up what the first message needs.
        val damaged = initial.copy(ciphertext = CryptoEncoding.b64Url(ByteArray(32)))
        assertThrows(Exception::class.java) { sessions.decryptEnvelope("bob", "d-bob", damaged) }
        assertEquals("hello", sessions.decryptEnvelope("bob", "d-bob", initial).text)
    }
}
