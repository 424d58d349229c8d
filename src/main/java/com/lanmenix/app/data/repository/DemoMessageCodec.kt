/*
 * Turns a hex-encoded JSON envelope into display text: the hex is decoded to UTF-8 bytes, parsed,
 * and read by its format tag.
 */
package com.lanmenix.app.data.repository

import kotlinx.serialization.Serializable
import kotlinx.serialization.json.Json

object DemoMessageCodec {
    private const val TEXT_FORMAT = "lanmenix_demo_tls_v1"
    private const val FILE_FORMAT = "lanmenix_demo_tls_file_v1"

    /**
     * Extra envelope keys are ignored rather than failing the parse.
     */
    private val json = Json { ignoreUnknownKeys = true }

    /** Returns the cleartext of a demo envelope, or null for blank, malformed or non-demo payloads. */
    fun decode(ciphertextHex: String?): String? {
        if (ciphertextHex.isNullOrBlank()) return null
        // Bad hex, odd length or invalid JSON all throw inside runCatching and so yield null.
        return runCatching {
            val raw = hexToBytes(ciphertextHex).toString(Charsets.UTF_8)
            val envelope = json.decodeFromString<Envelope>(raw)
            when (envelope.format) {
                TEXT_FORMAT -> envelope.text
                // File envelopes yield their caption, or an empty string when the caption is null
                // or blank.
                FILE_FORMAT -> envelope.caption?.takeIf { it.isNotBlank() } ?: ""
                else -> null
            }
        }.getOrNull()
    }

    private fun hexToBytes(hex: String): ByteArray {
        require(hex.length % 2 == 0) { "Invalid hexadecimal payload length" }
        // Each pair of hex characters becomes one byte, so a 6-character string gives 3 bytes.
        return ByteArray(hex.length / 2) { index ->
            hex.substring(index * 2, index * 2 + 2).toInt(16).toByte()
        }
    }

    @Serializable
    private data class Envelope(
        val format: String,
        val text: String? = null,
        val caption: String? = null,
        val file_name: String? = null,
    )
}
