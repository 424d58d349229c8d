package com.lanmenix.app.crypto.v1

import com.google.crypto.tink.subtle.Hkdf
import javax.crypto.Mac
import javax.crypto.spec.SecretKeySpec

/** HKDF (RFC 5869) and HMAC over SHA-256; an empty salt stands for 32 zero bytes. */
object HkdfSha256 {
    fun derive(ikm: ByteArray, salt: ByteArray = ByteArray(0), info: ByteArray, length: Int): ByteArray =
        Hkdf.computeHkdf("HMACSHA256", ikm, salt, info, length)

    fun hmac(key: ByteArray, data: ByteArray): ByteArray =
        Mac.getInstance("HmacSHA256").apply { init(SecretKeySpec(key, "HmacSHA256")) }.doFinal(data)
}
