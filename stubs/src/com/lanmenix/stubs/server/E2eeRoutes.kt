// Stand-in server (stubs/): the E2EE relay. It keeps each device's public bundle and one-time
// prekeys, hands out every one-time prekey once, stores each message's envelopes per recipient
// device under a per-chat sequence number, and keeps attachments as opaque ciphertext.
package com.lanmenix.stubs.server

import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.long
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartReader

class E2eeMessage(
    val id: String, val chatId: String, val sequence: Long, val senderId: String, val senderDeviceId: String,
    val clientMessageId: String, val createdAt: String, val envelopes: Map<String, String>,
)

class E2eeState {
    /** userId -> deviceId -> the device's public bundle, without its one-time prekeys. */
    val devices = HashMap<String, LinkedHashMap<String, JsonObject>>()
    /** "userId|deviceId" -> one-time prekeys not handed out yet, and the ids already handed out. */
    val prekeys = HashMap<String, ArrayDeque<JsonObject>>()
    val claimed = HashMap<String, MutableSet<Long>>()
    val messages = mutableListOf<E2eeMessage>()
    /** "chatId|fileId" -> ciphertext. */
    val blobs = HashMap<String, ByteArray>()
    /** "userId|deviceId" of trusted and of revoked devices (SecurityRoutes); revoked ones get no more deliveries. */
    val trusted = HashSet<String>()
    val revoked = HashSet<String>()
}

fun Router.e2eeRoutes() {
    fun Call.state() = org.feature(E2eeState::class) { E2eeState() }
    fun Call.memberChat() = org.chat(param("chatId")).also { if (user.id !in it.members) throw Reply(403, "Not a member of this chat") }

    // A device registers (again, when its keys rotate or run low): its bundle replaces the old one,
    // and of its one-time prekeys only those never handed out become available.
    post("api/v1/e2ee/devices/register") {
        val key = "${user.id}|${str("device_id") ?: throw Reply(400, "device_id is required")}"
        val claimed = state().claimed.getOrPut(key) { mutableSetOf() }
        state().devices.getOrPut(user.id) { LinkedHashMap() }[key.substringAfter('|')] = JsonObject(body - "one_time_prekeys")
        state().prekeys[key] = ArrayDeque(body["one_time_prekeys"]?.jsonArray.orEmpty().map { it.jsonObject }.filter { it.getValue("prekey_id").jsonPrimitive.long !in claimed })
        ok()
    }

    // Only the user's own bundles, or those of someone the user shares a chat with.
    get("api/v1/e2ee/users/{userId}/bundles") {
        val owner = org.user(param("userId")).id
        if (owner != user.id && org.chats.values.none { user.id in it.members && owner in it.members }) throw Reply(403, "Not a member of a chat with this user")
        ok("bundles" to state().devices[owner]?.filterKeys { "$owner|$it" !in state().revoked }?.values.orEmpty().toList())
    }

    // The device's bundle with one one-time prekey taken off its list; without one left, the bundle alone.
    post("api/v1/e2ee/prekeys/claim") {
        val key = "${str("recipient_user_id")}|${str("recipient_device_id")}"
        val bundle = state().devices[key.substringBefore('|')]?.get(key.substringAfter('|')) ?: throw Reply(404, "No such E2EE device")
        val prekey = state().prekeys[key]?.removeFirstOrNull() ?: return@post ok("bundle" to bundle)
        state().claimed.getOrPut(key) { mutableSetOf() } += prekey.getValue("prekey_id").jsonPrimitive.long
        ok("bundle" to JsonObject(bundle + mapOf("one_time_prekey_id" to prekey.getValue("prekey_id"), "one_time_prekey_public" to prekey.getValue("public_key"))))
    }

    post("api/v1/e2ee/chats/{chatId}/messages") {
        val chat = memberChat()
        if (chat.type == "channel" && chat.members[user.id] == "reader") throw Reply(403, "Readers may not post in this channel")
        val envelopes = body["deliveries"]?.jsonArray.orEmpty().map { it.jsonObject }.associate { d ->
            listOf("recipient_user_id", "recipient_device_id", "envelope_json").map { d.getValue(it).jsonPrimitive.content }.let { "${it[0]}|${it[1]}" to it[2] }
        }.filterKeys { it !in state().revoked }
        val sequence = state().messages.count { it.chatId == chat.id } + 1L
        val message = E2eeMessage(newId("em"), chat.id, sequence, user.id, str("sender_device_id").orEmpty(), str("client_message_id").orEmpty(), now(), envelopes)
        state().messages += message
        chat.lastMessageAt = message.createdAt
        org.notify(chat.members.keys, "e2ee.message", chat.id, message.id)
        ok("message_id" to message.id)
    }

    // Every message of the chat after the sequence, each with the envelope for the asking device, if any.
    get("api/v1/e2ee/chats/{chatId}/messages") {
        val chat = memberChat()
        val after = query("after_sequence")?.toLongOrNull() ?: 0
        val device = "${user.id}|${query("device_id")}"
        val page = state().messages.filter { it.chatId == chat.id && it.sequence > after }.take(query("limit")?.toIntOrNull() ?: 100)
        ok("messages" to page.map { m ->
            obj(
                "message_id" to m.id, "chat_id" to m.chatId, "sender_user_id" to m.senderId,
                "sender_username" to org.users[m.senderId]?.username, "sender_device_id" to m.senderDeviceId,
                "client_message_id" to m.clientMessageId, "created_at" to m.createdAt, "sequence" to m.sequence,
                "envelope_json" to m.envelopes[device],
            )
        }, "next_after_sequence" to (page.lastOrNull()?.sequence ?: after))
    }

    post("api/v1/e2ee/chats/{chatId}/attachments") {
        val chat = memberChat()
        val parts = multipart()
        val blob = parts["blob"] ?: throw Reply(400, "blob is required")
        val fileId = parts["file_id"]?.decodeToString()?.takeIf { it.isNotBlank() && "${chat.id}|$it" !in state().blobs } ?: newId("ef")
        state().blobs["${chat.id}|$fileId"] = blob
        ok("file_id" to fileId, "byte_size" to blob.size)
    }

    get("api/v1/e2ee/chats/{chatId}/attachments/{fileId}") {
        state().blobs["${memberChat().id}|${param("fileId")}"] ?: throw Reply(404, "No such attachment")
    }
}

/** The fields of a multipart/form-data body by name. */
fun Call.multipart(): Map<String, ByteArray> {
    val boundary = request.getHeader("Content-Type")?.toMediaTypeOrNull()?.parameter("boundary") ?: throw Reply(400, "multipart body expected")
    val reader = MultipartReader(okio.Buffer().write(bodyBytes), boundary)
    return generateSequence { reader.nextPart() }.associate { part ->
        Regex("name=\"([^\"]*)\"").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1).orEmpty() to part.body.readByteArray()
    }
}
