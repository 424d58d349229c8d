/*
 * Builds and runs end-to-end encrypted sessions between a local device and peer devices, kept
 * separate per scope. Sending starts either with X3DH from a peer's prekey bundle or from the
 * stored ratchet state, then goes through DoubleRatchet.encrypt. The advanced state comes back in
 * PreparedOutbound and is written to the ratchet store only by commitOutbound. Receiving uses the
 * stored state, or builds a responder state from local prekeys for a first "prekey" message. After
 * decoding it saves the new state and then consumes the one-time prekey; content is
 * JSON-serialized and UTF-8 encoded around encryption.
 */
package com.lanmenix.app.crypto.v1

import android.content.Context
import java.security.InvalidAlgorithmParameterException
import java.security.InvalidKeyException
import java.security.NoSuchAlgorithmException
import javax.crypto.BadPaddingException
import javax.crypto.IllegalBlockSizeException
import javax.crypto.NoSuchPaddingException
import kotlinx.serialization.json.Json

class E2eeSessionManager(context: Context) {
    private val identities = LocalIdentityStore(context)
    private val ratchets = SecureRatchetStore(context)
    /**
     * Decoding is strict: an unknown key in decrypted content makes decryptEnvelope throw, and
     * default values are always written on encode.
     */
    private val json = Json {
        encodeDefaults = true
        ignoreUnknownKeys = false
    }

    fun localBundle(localScope: String, localDeviceId: String): E2eeDeviceBundleUpload {
        // The identity is ensured first; when replenishIfLow yields null, a second loadOrCreate
        // supplies the returned bundle.
        identities.loadOrCreate(localScope, localDeviceId)
        return identities.replenishIfLow(localScope) ?: identities.loadOrCreate(localScope, localDeviceId)
    }

    fun rotateLocalPrekeys(localScope: String, localDeviceId: String): E2eeDeviceBundleUpload {
        return identities.rotateSignedPrekeyAndOneTimePrekeys(localScope, localDeviceId)
    }

    fun localFingerprint(localScope: String): String = identities.identityFingerprint(localScope)

    fun prepareInitialEnvelope(
        localScope: String,
        chatId: String,
        localDeviceId: String,
        remoteBundle: E2eePreKeyBundle,
        content: E2eeContent,
    ): PreparedOutbound {
        val localIdentityPrivate = identities.identityDhPrivate(localScope)
        val initiated = X3dh.initiate(
            chatId = chatId,
            senderDeviceId = localDeviceId,
            recipientDeviceId = remoteBundle.deviceId,
            localIdentityDhPrivate = localIdentityPrivate,
            remoteBundle = remoteBundle,
        )
        // The initiator's ratchet starts from the X3DH root key and ephemeral key pair, with the
        // peer's signed prekey as the remote ratchet key.
        val state = DoubleRatchet.initiatorState(
            rootKey = initiated.rootKey,
            ephemeralPrivate = initiated.ephemeralPrivate,
            ephemeralPublic = initiated.ephemeralPublic,
            remoteSignedPrekeyPublic = initiated.remoteSignedPrekeyPublic,
        )
        val local = identities.loadOrCreate(localScope, localDeviceId)
        // The initiator's identity and ephemeral public keys go into the header because
        // createResponderState rejects a prekey header lacking either.
        val header = initiated.header.copy(
            initiatorIdentityPublic = local.identityDhPublic,
            initiatorEphemeralPublic = CryptoEncoding.b64Url(initiated.ephemeralPublic),
        )
        val encrypted = DoubleRatchet.encrypt(
            state,
            header,
            CryptoEncoding.utf8(json.encodeToString(E2eeContent.serializer(), content)),
        )
        // Nothing is saved here; until commitOutbound stores nextState, the store keeps the older
        // state.
        return PreparedOutbound(chatId, remoteBundle.deviceId, encrypted.state, encrypted.envelope)
    }

    fun prepareExistingEnvelope(
        localScope: String,
        chatId: String,
        localDeviceId: String,
        remoteDeviceId: String,
        content: E2eeContent,
    ): PreparedOutbound {
        // Throws IllegalStateException when no session was stored for this chat and peer device.
        val state = checkNotNull(ratchets.load(localScope, chatId, remoteDeviceId)) { "No E2EE session exists for this device" }
        // Counters come from the loaded state, so a state with sendCount 3 produces messageNumber
        // 3; an uncommitted prepare lets the next call reuse that number.
        val header = RatchetHeader(
            type = "ratchet",
            chatId = chatId,
            senderDeviceId = localDeviceId,
            recipientDeviceId = remoteDeviceId,
            ratchetPublic = state.selfDhPublic,
            previousChainLength = state.previousChainLength,
            messageNumber = state.sendCount,
        )
        val encrypted = DoubleRatchet.encrypt(
            state,
            header,
            CryptoEncoding.utf8(json.encodeToString(E2eeContent.serializer(), content)),
        )
        return PreparedOutbound(chatId, remoteDeviceId, encrypted.state, encrypted.envelope)
    }

    /**
     * Entries are saved in iteration order, so a later entry for the same chat and device
     * overwrites an earlier one.
     */
    fun commitOutbound(localScope: String, prepared: Iterable<PreparedOutbound>) {
        prepared.forEach { outbound ->
            ratchets.save(localScope, outbound.chatId, outbound.remoteDeviceId, outbound.nextState)
        }
    }

    @Throws(
        InvalidAlgorithmParameterException::class,
        InvalidKeyException::class,
        NoSuchAlgorithmException::class,
        BadPaddingException::class,
        IllegalBlockSizeException::class,
        NoSuchPaddingException::class,
    )
    fun decryptEnvelope(localScope: String, localDeviceId: String, envelope: E2eeEnvelope): E2eeContent {
        val chatId = envelope.header.chatId
        val peerDeviceId = envelope.header.senderDeviceId
        // A null result marks this envelope as the first message from this peer in this chat.
        val stored = ratchets.load(localScope, chatId, peerDeviceId)
        val state = stored ?: createResponderState(localScope, localDeviceId, envelope)
        // Decryption runs before anything is stored, so a failed attempt leaves a freshly built
        // responder state unsaved.
        val opened = DoubleRatchet.decrypt(state, envelope)
        // A JSON decoding failure also throws before the save below, leaving the stored state
        // unchanged.
        val content = json.decodeFromString(E2eeContent.serializer(), CryptoEncoding.text(opened.plaintext))
        ratchets.save(localScope, chatId, peerDeviceId, opened.state)
        // The one-time prekey is dropped only once its session is saved, so a failed first message
        // can be tried again.
        if (stored == null) identities.consumeOneTimePrekey(localScope, envelope.header.oneTimePrekeyId)
        return content
    }

    fun deleteSession(localScope: String, chatId: String, peerDeviceId: String) {
        ratchets.delete(localScope, chatId, peerDeviceId)
    }

    // Builds the receiving side's session from an initial "prekey" message via X3DH.
    private fun createResponderState(localScope: String, localDeviceId: String, envelope: E2eeEnvelope): RatchetState {
        val header = envelope.header
        // A "ratchet" envelope with no stored state fails here with IllegalArgumentException.
        require(header.type == "prekey") { "Cannot decrypt a ratchet envelope without session state" }
        val initiatorIdentity = checkNotNull(header.initiatorIdentityPublic) { "Initial E2EE message misses identity key" }
        val initiatorEphemeral = checkNotNull(header.initiatorEphemeralPublic) { "Initial E2EE message misses ephemeral key" }
        // Both private prekeys are looked up by the ids the initiator put into the header.
        val oneTimePrekeyPrivate = identities.oneTimePrekeyPrivate(localScope, header.oneTimePrekeyId)
        val signedPrekeyPrivate = identities.signedPrekeyPrivate(localScope, header.signedPrekeyId)
        val rootKey = X3dh.respond(
            localIdentityDhPrivate = identities.identityDhPrivate(localScope),
            localSignedPrekeyPrivate = signedPrekeyPrivate,
            localOneTimePrekeyPrivate = oneTimePrekeyPrivate,
            initiatorIdentityPublic = CryptoEncoding.b64UrlDecode(initiatorIdentity),
            initiatorEphemeralPublic = CryptoEncoding.b64UrlDecode(initiatorEphemeral),
        )
        // The responder's first ratchet key pair is its signed prekey pair, and the initiator's
        // ephemeral key is the remote ratchet key, mirroring initiatorState.
        return DoubleRatchet.responderState(
            rootKey = rootKey,
            signedPrekeyPrivate = signedPrekeyPrivate,
            signedPrekeyPublic = identities.signedPrekeyPublic(localScope, header.signedPrekeyId),
            initiatorEphemeralPublic = CryptoEncoding.b64UrlDecode(initiatorEphemeral),
        )
    }

    /**
     * Carries the envelope to send together with the state that commitOutbound must store once the
     * envelope is sent.
     */
    data class PreparedOutbound(
        val chatId: String,
        val remoteDeviceId: String,
        val nextState: RatchetState,
        val envelope: E2eeEnvelope,
    )
}
