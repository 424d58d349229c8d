/*
 * Fetches the network catalog as JSON on the IO dispatcher, so the blocking OkHttp call runs off
 * the caller's thread. It returns only the entries whose status is "active", and unknown JSON keys
 * are ignored.
 */
package com.lanmenix.app.data.repository

import com.lanmenix.app.data.api.dto.NetworkDto

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.serialization.builtins.ListSerializer
import kotlinx.serialization.json.Json

import okhttp3.OkHttpClient
import okhttp3.Request

class NetworkRepository(private val client: OkHttpClient = OkHttpClient(), private val json: Json = Json { ignoreUnknownKeys = true }) {
    suspend fun loadNetworks(): List<NetworkDto> = withContext(Dispatchers.IO) {
        try {
            val request = Request.Builder().url("https://catalog.example/networks.json").get().header("Accept", "application/json").build()
            client.newCall(request).execute().use { response ->
                if (!response.isSuccessful) error("Network catalog HTTP ${response.code}")
                // A missing body is decoded as an empty string, which throws and so yields the
                // demo list. A catalog with no active entries also yields only NetworkDto.Demo.
                json.decodeFromString(ListSerializer(NetworkDto.serializer()), response.body?.string().orEmpty()).filter { it.status == "active" }.ifEmpty { listOf(NetworkDto.Demo) }
            }
        } catch (e: Exception) {
            // Any failure falls back to the demo network
            listOf(NetworkDto.Demo)
        }
    }
}
