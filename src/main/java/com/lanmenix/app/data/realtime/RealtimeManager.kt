package com.lanmenix.app.data.realtime

import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.WebSocket
import okhttp3.WebSocketListener

/** The server's realtime socket: each JSON text frame becomes one [RealtimeEvent] on [events]. */
class RealtimeManager(private val storage: SecureTokenStorage) {
    private val client = OkHttpClient()
    private val flow = MutableSharedFlow<RealtimeEvent>(extraBufferCapacity = 64)
    private var socket: WebSocket? = null
    val events: Flow<RealtimeEvent> = flow

    /** Opens the socket with the stored token, replacing an open one. */
    fun connect(serverUrl: String) {
        disconnect()
        val request = Request.Builder().url(serverUrl.trimEnd('/') + "/api/v1/realtime")
            .header("Authorization", "Bearer ${storage.accessToken().orEmpty()}").build()
        socket = client.newWebSocket(request, object : WebSocketListener() {
            override fun onMessage(webSocket: WebSocket, text: String) {
                val json = runCatching { Json.parseToJsonElement(text) as JsonObject }.getOrNull() ?: return
                fun field(name: String) = json[name]?.jsonPrimitive?.contentOrNull
                flow.tryEmit(RealtimeEvent(field("type") ?: return, field("chat_id"), field("message_id"), text))
            }
        })
    }

    fun disconnect() {
        socket?.close(1000, null)
        socket = null
    }

    /** Disconnects and releases the client's threads. */
    fun close() {
        disconnect()
        client.dispatcher.executorService.shutdown()
    }
}
