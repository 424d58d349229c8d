// Stand-in server (stubs/): the organisation's state, in memory, loaded from stubs/seed.json.
package com.lanmenix.stubs.server

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import okhttp3.WebSocket
import java.io.File
import java.time.Instant
import java.util.UUID
import kotlin.reflect.KClass

class User(val id: String, val username: String, var password: String, val department: String, val jobTitle: String)

class Session(
    val accessToken: String,
    val refreshToken: String,
    val userId: String,
    val deviceId: String,
    val deviceName: String,
    val createdAt: String,
) {
    var active = true
}

/** A sign-in attempt, kept for the security center. */
class Login(val userId: String, val deviceId: String, val deviceName: String, val at: String, val success: Boolean)

class Chat(
    val id: String,
    val type: String,
    var title: String,
    var description: String,
    val members: MutableMap<String, String>,
    val createdBy: String?,
    val createdAt: String,
) {
    var avatar: ByteArray? = null
    var avatarUpdatedAt: String? = null
    var lastMessageAt: String? = null
}

/** An invitation into a group or channel; it joins the chat with its role only when accepted. */
class Invitation(val id: String, val chatId: String, val inviteeId: String, val inviterId: String, val role: String, val sentAt: String)

class Org(private val seedFile: File) {
    lateinit var networks: JsonArray
    val users = LinkedHashMap<String, User>()
    val sessions = HashMap<String, Session>()
    val logins = mutableListOf<Login>()
    val chats = LinkedHashMap<String, Chat>()
    val invitations = mutableListOf<Invitation>()
    private val features = HashMap<KClass<*>, Any>()
    private val sockets = HashMap<String, MutableList<WebSocket>>()

    init { reset() }

    /** Back to the seed: every sign-in, chat and feature state made since is dropped. */
    fun reset() {
        val seed = Json.parseToJsonElement(seedFile.readText()).jsonObject
        networks = seed.getValue("networks").jsonArray
        users.clear(); sessions.clear(); logins.clear(); chats.clear(); invitations.clear(); features.clear()
        seed.getValue("users").jsonArray.map { it.jsonObject }.forEach { u ->
            val user = User(u.text("id"), u.text("username"), u.text("password"), u.text("department"), u.text("job_title"))
            users[user.id] = user
        }
        seed["chats"]?.jsonArray?.map { it.jsonObject }?.forEach { c ->
            val members = c.getValue("members").jsonObject.mapValues { it.value.jsonPrimitive.content }.toMutableMap()
            chats[c.text("id")] = Chat(c.text("id"), c.text("type"), c.text("title"), "", members, null, now())
        }
        synchronized(sockets) { sockets.values.flatten().forEach { it.close(1001, "reset") }; sockets.clear() }
    }

    fun user(id: String): User = users[id] ?: throw Reply(404, "No such user")
    fun chat(id: String): Chat = chats[id] ?: throw Reply(404, "No such chat")

    /** The chat, when this user is one of its members. */
    fun memberChat(id: String, userId: String): Chat = chat(id).also { if (userId !in it.members) throw Reply(403, "Not a member of this chat") }

    /** State a feature keeps beside the core, made on first use and dropped by reset. */
    @Suppress("UNCHECKED_CAST")
    fun <T : Any> feature(type: KClass<T>, create: () -> T): T = features.getOrPut(type, create) as T

    fun connect(userId: String, socket: WebSocket) = synchronized(sockets) { sockets.getOrPut(userId) { mutableListOf() } += socket }
    fun disconnect(socket: WebSocket) = synchronized(sockets) { sockets.values.forEach { it.remove(socket) } }

    /** Sends a realtime event to every open socket of these users. */
    fun notify(userIds: Collection<String>, type: String, chatId: String? = null, messageId: String? = null) {
        val event = obj("type" to type, "chat_id" to chatId, "message_id" to messageId).toString()
        synchronized(sockets) { userIds.toSet().forEach { id -> sockets[id]?.forEach { it.send(event) } } }
    }

    private fun JsonObject.text(name: String) = getValue(name).jsonPrimitive.content
}

fun now(): String = Instant.now().toString()
fun newId(prefix: String): String = "$prefix-${UUID.randomUUID().toString().take(8)}"
