package com.lanmenix.app.crypto.v1

import java.util.Base64

/** UTF-8 text and unpadded Base64url, the encodings of every key, envelope and stored blob. */
object CryptoEncoding {
    fun utf8(value: String): ByteArray = value.toByteArray(Charsets.UTF_8)
    fun text(bytes: ByteArray): String = bytes.toString(Charsets.UTF_8)
    fun b64Url(bytes: ByteArray): String = Base64.getUrlEncoder().withoutPadding().encodeToString(bytes)
    fun b64UrlDecode(value: String): ByteArray = Base64.getUrlDecoder().decode(value)
}
