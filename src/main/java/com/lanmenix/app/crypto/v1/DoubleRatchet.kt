/*
 * Implements a Double Ratchet for end-to-end message encryption, storing all key material in
 * RatchetState as base64url strings. One of initiatorState or responderState seeds a session from
 * a shared root key and one X25519 exchange. After that, encrypt and decrypt each work on a copy
 * of the state and return the updated copy, so the caller must keep the returned state for the
 * next call. A change of the peer's ratchet public key triggers a Diffie-Hellman step that rotates
 * the root key. Keys for messages that arrive out of order are kept in skippedKeys, limited by
 * MAX_SKIPPED.
 */
package com.lanmenix.app.crypto.v1

object DoubleRatchet {
    data class EncryptResult(val state: RatchetState, val envelope: E2eeEnvelope)
    data class DecryptResult(val state: RatchetState, val plaintext: ByteArray)

    /**
     * Caps two things: how far ahead one message may jump in a chain, and how many skipped keys
     * are stored in total.
     */
    private const val MAX_SKIPPED = 200
    private val rootInfo = CryptoEncoding.utf8("LANMENIX-DoubleRatchet-v1")
    /**
     * Different HMAC inputs keep a message key distinct from the next chain key derived from the
     * same chain key.
     */
    private val messageInfo = byteArrayOf(0x01)
    private val chainInfo = byteArrayOf(0x02)

    fun initiatorState(
        rootKey: ByteArray,
        ephemeralPrivate: ByteArray,
        ephemeralPublic: ByteArray,
        remoteSignedPrekeyPublic: ByteArray
    ): RatchetState {
        // The initiator gets only a sending chain here; its receiving chain appears once a reply
        // carries a new ratchet key.
        val sharedSecret = Curve25519Primitives.x25519(ephemeralPrivate, remoteSignedPrekeyPublic)
        val (newRoot, sendingChain) = rootAndChain(rootKey, sharedSecret)
        return RatchetState(
            rootKey = CryptoEncoding.b64Url(newRoot),
            selfDhPrivate = CryptoEncoding.b64Url(ephemeralPrivate),
            selfDhPublic = CryptoEncoding.b64Url(ephemeralPublic),
            remoteDhPublic = CryptoEncoding.b64Url(remoteSignedPrekeyPublic),
            sendingChainKey = CryptoEncoding.b64Url(sendingChain)
        )
    }

    fun responderState(
        rootKey: ByteArray,
        signedPrekeyPrivate: ByteArray,
        signedPrekeyPublic: ByteArray,
        initiatorEphemeralPublic: ByteArray
    ): RatchetState {
        // remoteDhPublic is set to the initiator's ephemeral key, so the initiator's first
        // messages match it and cause no ratchet step. Because there is no sending chain yet, the
        // first encrypt generates a fresh key pair.
        val sharedSecret = Curve25519Primitives.x25519(signedPrekeyPrivate, initiatorEphemeralPublic)
        val (newRoot, receivingChain) = rootAndChain(rootKey, sharedSecret)
        return RatchetState(
            rootKey = CryptoEncoding.b64Url(newRoot),
            selfDhPrivate = CryptoEncoding.b64Url(signedPrekeyPrivate),
            selfDhPublic = CryptoEncoding.b64Url(signedPrekeyPublic),
            remoteDhPublic = CryptoEncoding.b64Url(initiatorEphemeralPublic),
            receivingChainKey = CryptoEncoding.b64Url(receivingChain)
        )
    }

    fun encrypt(state: RatchetState, headerTemplate: RatchetHeader, plaintext: ByteArray): EncryptResult {
        val next = copyState(state)
        // There is no sending chain right after responderState or after receiveNewRatchet, so a
        // new DH key pair is generated before sending.
        if (next.sendingChainKey == null) startSendingRatchet(next)
        val chainKey = CryptoEncoding.b64UrlDecode(requireNotNull(next.sendingChainKey))
        val messageKey = deriveMessageKey(chainKey)
        next.sendingChainKey = CryptoEncoding.b64Url(deriveNextChainKey(chainKey))
        // The message number is taken before sendCount is incremented, so each chain numbers its
        // messages from 0.
        val header = headerTemplate.copy(
            ratchetPublic = next.selfDhPublic,
            previousChainLength = next.previousChainLength,
            messageNumber = next.sendCount
        )
        next.sendCount++
        val encrypted = Aes256Gcm.encrypt(messageKey, plaintext, canonicalHeader(header))
        return EncryptResult(
            next,
            E2eeEnvelope(
                header = header,
                iv = CryptoEncoding.b64Url(encrypted.iv),
                ciphertext = CryptoEncoding.b64Url(encrypted.ciphertext)
            )
        )
    }

    fun decrypt(state: RatchetState, envelope: E2eeEnvelope): DecryptResult {
        // Both the envelope and header versions must be 1.
        require(envelope.version == 1 && envelope.header.version == 1) { "Unsupported E2EE envelope version" }
        val next = copyState(state)
        val header = envelope.header
        val skippedId = skippedKeyId(header.ratchetPublic, header.messageNumber)
        // Removing the stored key means each skipped key can decrypt only once. A second copy of
        // the message falls through and is rejected as expired.
        val messageKey = next.skippedKeys.remove(skippedId)?.let(CryptoEncoding::b64UrlDecode)
            ?: run {
                if (header.ratchetPublic != next.remoteDhPublic) {
                    receiveNewRatchet(next, header.ratchetPublic, header.previousChainLength)
                }
                deriveInboundMessageKey(next, header.messageNumber, header.ratchetPublic)
            }
        // If authentication fails here, the exception propagates and the mutated copy is dropped,
        // so the caller's state is unchanged.
        val plaintext = Aes256Gcm.decrypt(
            messageKey,
            CryptoEncoding.b64UrlDecode(envelope.iv),
            CryptoEncoding.b64UrlDecode(envelope.ciphertext),
            canonicalHeader(header)
        )
        return DecryptResult(next, plaintext)
    }

    private fun startSendingRatchet(state: RatchetState) {
        val keyPair = Curve25519Primitives.generateX25519KeyPair()
        val remote = CryptoEncoding.b64UrlDecode(state.remoteDhPublic)
        val root = CryptoEncoding.b64UrlDecode(state.rootKey)
        val (newRoot, chain) = rootAndChain(root, Curve25519Primitives.x25519(keyPair.privateKey, remote))
        state.rootKey = CryptoEncoding.b64Url(newRoot)
        state.selfDhPrivate = CryptoEncoding.b64Url(keyPair.privateKey)
        state.selfDhPublic = CryptoEncoding.b64Url(keyPair.publicKey)
        state.sendingChainKey = CryptoEncoding.b64Url(chain)
    }

    /**
     * First stores keys for the rest of the old receiving chain. Then it records the old send
     * count as pn for the next outgoing header and clears the sending chain so the next encrypt
     * ratchets. Finally it derives the new receiving chain from the current own private key and
     * the new remote key.
     */
    private fun receiveNewRatchet(state: RatchetState, newRemoteDh: String, remotePreviousChainLength: Int) {
        skipRemainingReceiveKeys(state, remotePreviousChainLength)
        state.previousChainLength = state.sendCount
        state.sendCount = 0
        state.receiveCount = 0
        state.sendingChainKey = null
        val self = CryptoEncoding.b64UrlDecode(state.selfDhPrivate)
        val remote = CryptoEncoding.b64UrlDecode(newRemoteDh)
        val root = CryptoEncoding.b64UrlDecode(state.rootKey)
        val (newRoot, chain) = rootAndChain(root, Curve25519Primitives.x25519(self, remote))
        state.rootKey = CryptoEncoding.b64Url(newRoot)
        state.remoteDhPublic = newRemoteDh
        state.receivingChainKey = CryptoEncoding.b64Url(chain)
    }

    /**
     * Example: with receiveCount 3 and a requested number of 6, keys for 3, 4 and 5 are stored,
     * the key for 6 is returned, and receiveCount ends at 7. A gap above 200 is rejected before
     * any state changes.
     */
    private fun deriveInboundMessageKey(state: RatchetState, requestedNumber: Int, remoteDh: String): ByteArray {
        require(requestedNumber >= state.receiveCount) { "Expired or replayed E2EE message" }
        require(requestedNumber - state.receiveCount <= MAX_SKIPPED) { "Too many skipped E2EE messages" }
        var chain = CryptoEncoding.b64UrlDecode(
            state.receivingChainKey ?: throw IllegalArgumentException("Missing receiving chain")
        )
        while (state.receiveCount < requestedNumber) {
            state.skippedKeys[skippedKeyId(remoteDh, state.receiveCount)] =
                CryptoEncoding.b64Url(deriveMessageKey(chain))
            trimSkipped(state)
            chain = deriveNextChainKey(chain)
            state.receiveCount++
        }
        val key = deriveMessageKey(chain)
        state.receivingChainKey = CryptoEncoding.b64Url(deriveNextChainKey(chain))
        state.receiveCount++
        return key
    }

    private fun skipRemainingReceiveKeys(state: RatchetState, until: Int) {
        // With no receiving chain, as for an initiator before any reply, there is nothing to skip.
        val encodedChain = state.receivingChainKey ?: return
        var chain = CryptoEncoding.b64UrlDecode(encodedChain)
        // Stores keys for the old chain's numbers up to the length the header reports.
        require(until - state.receiveCount <= MAX_SKIPPED) { "Too many skipped E2EE messages" }
        while (state.receiveCount < until) {
            state.skippedKeys[skippedKeyId(state.remoteDhPublic, state.receiveCount)] =
                CryptoEncoding.b64Url(deriveMessageKey(chain))
            chain = deriveNextChainKey(chain)
            state.receiveCount++
        }
        state.receivingChainKey = CryptoEncoding.b64Url(chain)
        trimSkipped(state)
    }

    private fun rootAndChain(rootKey: ByteArray, dhOutput: ByteArray): Pair<ByteArray, ByteArray> {
        // The 64 HKDF output bytes split into a 32-byte new root key and a 32-byte chain key.
        val output = HkdfSha256.derive(dhOutput, rootKey, rootInfo, 64)
        return output.copyOfRange(0, 32) to output.copyOfRange(32, 64)
    }

    private fun deriveMessageKey(chainKey: ByteArray): ByteArray = HkdfSha256.hmac(chainKey, messageInfo)
    private fun deriveNextChainKey(chainKey: ByteArray): ByteArray = HkdfSha256.hmac(chainKey, chainInfo)
    /**
     * Keys are stored per ratchet public key and message number, so equal numbers from different
     * chains do not collide.
     */
    private fun skippedKeyId(dh: String, n: Int): String = "$dh:$n"

    /**
     * The state is always copied through toMutableMap, which gives an insertion-ordered map, so
     * the first key removed is the oldest one stored.
     */
    private fun trimSkipped(state: RatchetState) {
        while (state.skippedKeys.size > MAX_SKIPPED) {
            state.skippedKeys.remove(state.skippedKeys.keys.first())
        }
    }

    /**
     * Only backslash and double quote are escaped.
     */
    private fun quote(value: String): String =
        "\"${value.replace("\\", "\\\\").replace("\"", "\\\"")}\""

    /**
     * Builds a JSON-like string with a fixed field order, so both sides produce the same bytes for
     * the associated data. Missing optional fields become a literal null, and spk and opk are
     * appended without quotes.
     */
    fun canonicalHeader(header: RatchetHeader): ByteArray {
        val value = buildString {
            append("{\"v\":")
            append(header.version)
            append(",\"t\":")
            append(quote(header.type))
            append(",\"chat\":")
            append(quote(header.chatId))
            append(",\"sid\":")
            append(quote(header.senderDeviceId))
            append(",\"rid\":")
            append(quote(header.recipientDeviceId))
            append(",\"dh\":")
            append(quote(header.ratchetPublic))
            append(",\"pn\":")
            append(header.previousChainLength)
            append(",\"n\":")
            append(header.messageNumber)
            append(",\"ik\":")
            append(header.initiatorIdentityPublic?.let(::quote) ?: "null")
            append(",\"ek\":")
            append(header.initiatorEphemeralPublic?.let(::quote) ?: "null")
            append(",\"spk\":")
            append(header.signedPrekeyId ?: "null")
            append(",\"opk\":")
            append(header.oneTimePrekeyId ?: "null")
            append("}")
        }
        return CryptoEncoding.utf8(value)
    }

    /**
     * Only the skipped-key map is copied to a new map. The other fields are replaced rather than
     * changed in place, so they need no copy.
     */
    private fun copyState(source: RatchetState): RatchetState = source.copy(skippedKeys = source.skippedKeys.toMutableMap())
}
