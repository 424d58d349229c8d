// Stand-in server (stubs/): test controls, the network catalog, sign-in and the realtime socket.
package com.lanmenix.stubs.server

import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okhttp3.mockwebserver.MockResponse
import java.util.UUID

fun Router.coreRoutes() {
    // Test controls: back to the seed (up, not slow); drop every other request at connect while down;
    // answer the requests to one path late.
    post("_stub/reset") { org.reset(); down = false; slow = null; ok() }
    post("_stub/down") { down = query("on") == "true"; ok("down" to down) }
    post("_stub/slow") { slow = query("path")!! to query("ms")!!.toLong(); ok() }

    // https://catalog.example/networks.json: the catalog the network screen loads
    get("networks.json") { org.networks }

    post("api/v1/auth/login") {
        val user = org.users.values.firstOrNull { it.username == str("username") }
        val deviceId = str("device_installation_id") ?: "unknown"
        val deviceName = str("device_name") ?: "Unknown device"
        val success = user != null && user.password == str("password")
        if (user != null) org.logins += Login(user.id, deviceId, deviceName, now(), success)
        if (!success) return@post obj("status" to "error", "message" to "Invalid username or password")
        val session = Session(UUID.randomUUID().toString(), UUID.randomUUID().toString(), user!!.id, deviceId, deviceName, now())
        org.sessions[session.accessToken] = session
        ok(
            "access_token" to session.accessToken,
            "refresh_token" to session.refreshToken,
            "user" to userJson(user),
        )
    }

    // One private chat per pair of users: a second call for the same pair answers "exists".
    post("api/v1/chats/private") {
        val peer = org.user(str("peer_id") ?: throw Reply(400, "peer_id is required"))
        val existing = org.chats.values.firstOrNull { it.type == "private" && it.members.keys == setOf(user.id, peer.id) }
        if (existing != null) return@post obj("status" to "exists", "chat" to org.chatJson(existing, user.id))
        val chat = Chat(newId("p"), "private", "${user.username} & ${peer.username}", "", mutableMapOf(user.id to "member", peer.id to "member"), user.id, now())
        org.chats[chat.id] = chat
        org.notify(chat.members.keys, "chat.created", chat.id)
        ok("chat" to org.chatJson(chat, user.id))
    }

    // The realtime socket: every event for the signed-in user arrives here as one JSON text frame.
    get("api/v1/realtime") {
        val userId = session.userId
        MockResponse().withWebSocketUpgrade(object : WebSocketListener() {
            override fun onOpen(webSocket: WebSocket, response: Response) = org.connect(userId, webSocket)
            override fun onClosing(webSocket: WebSocket, code: Int, reason: String) { org.disconnect(webSocket); webSocket.close(code, null) }
            override fun onFailure(webSocket: WebSocket, t: Throwable, response: Response?) = org.disconnect(webSocket)
        })
    }
}

fun userJson(user: User) = obj(
    "user_id" to user.id,
    "username" to user.username,
    "department" to user.department,
    "job_title" to user.jobTitle,
)

/** A chat as the given member sees it (the app's ChatSummaryDto / ChatDetailsDto keys). */
fun Org.chatJson(chat: Chat, viewerId: String) = obj(
    "chat_id" to chat.id,
    "title" to if (chat.type == "private") chat.members.keys.firstOrNull { it != viewerId }?.let { users[it]?.username } ?: chat.title else chat.title,
    "type" to chat.type,
    "role" to chat.members[viewerId],
    "description" to chat.description,
    "avatar_updated_at" to chat.avatarUpdatedAt,
    "peer_id" to if (chat.type == "private") chat.members.keys.firstOrNull { it != viewerId } else null,
    "participants" to chat.members.keys.toList(),
    "members" to chat.members.map { (id, role) -> obj("user_id" to id, "username" to users[id]?.username, "department" to users[id]?.department, "role" to role) },
    "last_message_time" to chat.lastMessageAt,
    "created_at" to chat.createdAt,
    "created_by" to chat.createdBy,
)
