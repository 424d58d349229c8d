package com.lanmenix.app

import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

/** The stand-in server's test controls (stubs/, started for the run by StubServerLauncher). */
object Stub {
    private val client = OkHttpClient()

    private fun control(path: String) {
        val request = Request.Builder().url("https://localhost/_stub/$path").post(ByteArray(0).toRequestBody()).build()
        client.newCall(request).execute().use { check(it.isSuccessful) { "stub $path: ${it.code}" } }
    }

    /** Back to the seed data. */
    fun reset() = control("reset")

    /** While down, the server drops every connection, as an unreachable server would. */
    fun down(on: Boolean) = control("down?on=$on")

    /** From now on the server answers requests whose path ends with [path] this many milliseconds late. */
    fun slow(path: String, ms: Long) = control("slow?path=$path&ms=$ms")

    /** The push devices registered on the server, as JSON. */
    fun pushDevices(): String = client.newCall(Request.Builder().url("https://localhost/_stub/push-devices").build()).execute().use { it.body!!.string() }
}
