/*
 * Builds the Retrofit client for the server API. Each request first gets a bearer token from the
 * supplied provider, then passes through a logger that records method, path, status and duration.
 * Responses are decoded by a lenient JSON converter. Each call to create builds a fresh
 * OkHttpClient rather than sharing one.
 */
package com.lanmenix.app.data.api

import android.util.Log
import java.util.concurrent.TimeUnit
import kotlinx.serialization.json.Json
import okhttp3.Interceptor
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.kotlinx.serialization.asConverterFactory

object ApiFactory {
    /**
     * ignoreUnknownKeys lets responses carry fields the DTOs do not declare without failing
     * decoding.
     */
    private val json = Json { ignoreUnknownKeys = true }

    fun create(baseUrl: String, tokenProvider: () -> String?): LanmenixApi {
        // The provider is called on every request, so a token stored or cleared later applies to
        // the next call without rebuilding the client. A null token sends the request unchanged.
        val authInterceptor = Interceptor { chain ->
            val original = chain.request()
            val token = tokenProvider()
            val request = if (token != null) {
                original.newBuilder().header("Authorization", "Bearer $token").build()
            } else {
                original
            }
            chain.proceed(request)
        }
        // This interceptor is added after the auth interceptor, so it sees the request that
        // already has the header. It logs only the encoded path, leaving query strings out of the
        // log.
        val networkDiagnostics = Interceptor { chain ->
            val request = chain.request()
            val startedAt = System.nanoTime()
            try {
                val response = chain.proceed(request)
                // Integer division truncates, so 1,999,999 ns logs as 1ms.
                val elapsedMs = (System.nanoTime() - startedAt) / 1_000_000
                Log.d(
                    "LANMENIX-NET",
                    "${request.method} ${request.url.encodedPath} -> ${response.code} in ${elapsedMs}ms"
                )
                response
            } catch (error: Throwable) {
                Log.e(
                    "LANMENIX-NET",
                    "${request.method} ${request.url.encodedPath} failed",
                    error
                )
                throw error
            }
        }
        // callTimeout caps the whole call, including connect, write, read and retries, at 40 s
        // even where the per-phase limits would add up to more.
        val client = OkHttpClient.Builder()
            .addInterceptor(authInterceptor)
            .addInterceptor(networkDiagnostics)
            .connectTimeout(12, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .writeTimeout(35, TimeUnit.SECONDS)
            .callTimeout(40, TimeUnit.SECONDS)
            .retryOnConnectionFailure(true)
            .build()
        return Retrofit.Builder()
            .baseUrl(baseUrl.ensureTrailingSlash())
            .client(client)
            .addConverterFactory(json.asConverterFactory("application/json".toMediaType()))
            .build()
            .create(LanmenixApi::class.java)
    }
}

/**
 * Retrofit rejects a base URL whose path lacks a trailing '/'. Relative endpoints also resolve
 * beneath the last slash, so a base ending in /srv becomes /srv/ and api/v1/chats lands at
 * /srv/api/v1/chats.
 */
private fun String.ensureTrailingSlash(): String = if (endsWith("/")) this else "$this/"
