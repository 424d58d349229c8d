// Stand-in server (stubs/): messages and files of server-readable chats (the chat-history screen),
// and the chat list that forwarding picks its target from. Texts are stored as the app sent them
// and served in DemoMessageCodec's hex JSON envelope.
package com.lanmenix.stubs.server

import kotlinx.serialization.json.JsonObject
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartReader
import okhttp3.ResponseBody.Companion.toResponseBody
import java.time.Instant

class StoredFile(val id: String, val name: String, val mimeType: String, val bytes: ByteArray, val senderId: String, val at: String)

class Message(val id: String, val chatId: String, val senderId: String, var text: String, val clientMessageId: String?, val at: String) {
    var editedAt: String? = null
    var deleted = false
    var pinned = false
    var replyTo: Message? = null
    var forwardOf: Message? = null
    var file: StoredFile? = null
    val reactions = LinkedHashMap<String, MutableSet<String>>()
}

class History {
    val messages = mutableListOf<Message>()
    val files = HashMap<String, MutableList<StoredFile>>()
    /** chat id to user id to the time that user last read the chat */
    val reads = HashMap<String, MutableMap<String, String>>()
}

fun Router.historyRoutes() {
    val history = { org.feature(History::class) { History() } }
    fun Call.chat() = org.memberChat(param("id"), user.id)
    fun Call.message(chat: Chat) = history().messages.firstOrNull { it.chatId == chat.id && it.id == param("mid") && !it.deleted } ?: throw Reply(404, "No such message")
    fun Call.ownMessage(chat: Chat) = message(chat).also { if (it.senderId != user.id) throw Reply(403, "Only the sender can change this message") }
    fun Call.messages(chat: Chat) = history().messages.filter { it.chatId == chat.id }
    fun Call.changed(chat: Chat, message: Message, type: String): JsonObject {
        org.notify(chat.members.keys, type, chat.id, message.id)
        return ok("msg_id" to message.id)
    }
    fun Call.create(chat: Chat, text: String, clientMessageId: String?): Message {
        val message = Message(newId("m"), chat.id, user.id, text, clientMessageId, now())
        history().messages += message
        chat.lastMessageAt = message.at
        return message
    }

    get("api/v1/chats") {
        val reads = history().reads
        ok("chats" to org.chats.values.filter { user.id in it.members }.map { chat ->
            val read = reads[chat.id]?.get(user.id)
            val unread = messages(chat).count { it.senderId != user.id && !it.deleted && (read == null || Instant.parse(it.at) > Instant.parse(read)) }
            JsonObject(org.chatJson(chat, user.id) + obj("last_read_time" to read, "unread_count" to unread))
        })
    }
    get("api/v1/chats/{id}/messages") { val chat = chat(); ok("messages" to messages(chat).map { org.messageJson(it, user.id) }) }
    get("api/v1/chats/{id}/messages/search") {
        val chat = chat()
        val q = query("q").orEmpty()
        ok("messages" to messages(chat).filter { !it.deleted && it.text.contains(q, ignoreCase = true) }.map { org.messageJson(it, user.id) })
    }
    get("api/v1/chats/{id}/pins") { val chat = chat(); ok("messages" to messages(chat).filter { it.pinned && !it.deleted }.map { org.messageJson(it, user.id) }) }
    post("api/v1/chats/{id}/read") {
        val chat = chat()
        // No realtime event: the reader's open chat marks itself read again on every event.
        history().reads.getOrPut(chat.id) { HashMap() }[user.id] = now()
        ok()
    }
    // A repeated client_message_id answers with the message it made the first time.
    post("api/v1/chats/{id}/demo-messages") {
        val chat = chat()
        val clientId = str("client_message_id")
        val existing = messages(chat).firstOrNull { it.senderId == user.id && clientId != null && it.clientMessageId == clientId }
        if (existing != null) return@post ok("msg_id" to existing.id, "client_message_id" to clientId)
        val text = str("plaintext")?.takeIf { it.isNotBlank() } ?: throw Reply(400, "plaintext is required")
        val message = create(chat, text, clientId)
        message.replyTo = str("reply_to_message_id")?.let { id -> messages(chat).firstOrNull { it.id == id } ?: throw Reply(404, "No such message to reply to") }
        changed(chat, message, "message.created") + obj("client_message_id" to clientId)
    }
    patch("api/v1/chats/{id}/messages/{mid}") {
        val chat = chat()
        val message = ownMessage(chat)
        message.text = str("text")?.takeIf { it.isNotBlank() } ?: throw Reply(400, "text is required")
        message.editedAt = now()
        changed(chat, message, "message.updated")
    }
    delete("api/v1/chats/{id}/messages/{mid}") {
        val chat = chat()
        val message = ownMessage(chat)
        message.deleted = true
        message.pinned = false
        changed(chat, message, "message.deleted")
    }
    post("api/v1/chats/{id}/messages/{mid}/reactions") {
        val chat = chat()
        val message = message(chat)
        message.reactions.getOrPut(str("emoji") ?: throw Reply(400, "emoji is required")) { LinkedHashSet() } += user.id
        changed(chat, message, "message.reaction")
    }
    delete("api/v1/chats/{id}/messages/{mid}/reactions/{emoji}") {
        val chat = chat()
        val message = message(chat)
        val emoji = param("emoji")
        message.reactions[emoji]?.let { who -> who -= user.id; if (who.isEmpty()) message.reactions -= emoji }
        changed(chat, message, "message.reaction")
    }
    post("api/v1/chats/{id}/messages/{mid}/pin") { val chat = chat(); changed(chat, message(chat).apply { pinned = true }, "message.pinned") }
    delete("api/v1/chats/{id}/messages/{mid}/pin") { val chat = chat(); changed(chat, message(chat).apply { pinned = false }, "message.pinned") }
    // Into another chat of the same user; the same client_message_id again answers "exists".
    post("api/v1/chats/{id}/messages/{mid}/forward") {
        val source = message(chat())
        val target = org.memberChat(str("target_chat_id") ?: throw Reply(400, "target_chat_id is required"), user.id)
        val clientId = str("client_message_id")
        messages(target).firstOrNull { it.senderId == user.id && clientId != null && it.clientMessageId == clientId }
            ?.let { return@post obj("status" to "exists", "msg_id" to it.id, "client_message_id" to clientId) }
        val message = create(target, source.text, clientId).apply { forwardOf = source; file = source.file }
        changed(target, message, "message.created") + obj("client_message_id" to clientId)
    }

    get("api/v1/files/chats/{id}/demo-files") {
        val chat = chat()
        ok("files" to history().files[chat.id].orEmpty().map {
            obj("file_id" to it.id, "file_name" to it.name, "mime_type" to it.mimeType, "byte_size" to it.bytes.size, "sender_name" to org.users[it.senderId]?.username, "uploaded_at" to it.at)
        })
    }
    // Multipart: the file, then file_id and client_message_id; the file comes with a message that
    // carries it.
    post("api/v1/files/chats/{id}/demo-upload") {
        val chat = chat()
        val type = request.getHeader("Content-Type") ?: throw Reply(400, "multipart body expected")
        val parts = HashMap<String, MultipartReader.Part>()
        val bodies = HashMap<String, ByteArray>()
        MultipartReader(bodyBytes.toResponseBody(type.toMediaType())).use { reader ->
            while (true) {
                val part = reader.nextPart() ?: break
                val name = Regex("""\bname="([^"]*)"""").find(part.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1) ?: continue
                parts[name] = part
                bodies[name] = part.body.readByteArray()
            }
        }
        val filePart = parts["file"] ?: throw Reply(400, "file is required")
        val bytes = bodies.getValue("file")
        val fileName = Regex("""filename="([^"]*)"""").find(filePart.headers["Content-Disposition"].orEmpty())?.groupValues?.get(1)
        val fileId = bodies["file_id"]?.decodeToString() ?: newId("f")
        val clientId = bodies["client_message_id"]?.decodeToString()
        val stored = StoredFile(fileId, fileName ?: "attachment", filePart.headers["Content-Type"] ?: "application/octet-stream", bytes, user.id, now())
        history().files.getOrPut(chat.id) { mutableListOf() } += stored
        val message = create(chat, "", clientId).apply { this.file = stored }
        changed(chat, message, "message.created") + obj("file_id" to fileId, "client_message_id" to clientId, "byte_size" to bytes.size)
    }
    get("api/v1/files/chats/{id}/{fileId}/demo-download") {
        val chat = chat()
        history().files[chat.id]?.firstOrNull { it.id == param("fileId") }?.bytes ?: throw Reply(404, "No such file")
    }
}

/** A message as the given member reads it (the app's MessageDto keys). */
private fun Org.messageJson(m: Message, viewerId: String): JsonObject {
    val file = m.file.takeUnless { m.deleted }
    return obj(
        "msg_id" to m.id,
        "sender_id" to m.senderId,
        "sender_name" to users[m.senderId]?.username,
        "ciphertext" to if (m.deleted) null else envelope(m.text, file),
        "client_message_id" to m.clientMessageId,
        "timestamp" to m.at,
        "edited_at" to m.editedAt,
        "is_deleted" to m.deleted,
        "is_pinned" to m.pinned,
        "reply_preview" to m.replyTo?.let { r ->
            obj("msg_id" to r.id, "sender_name" to users[r.senderId]?.username, "text_preview" to if (r.deleted) "" else r.text, "is_deleted" to r.deleted)
        },
        "forward_preview" to m.forwardOf?.let { f ->
            obj("msg_id" to f.id, "chat_id" to f.chatId, "chat_title" to chats[f.chatId]?.title, "sender_name" to users[f.senderId]?.username, "text_preview" to f.text)
        },
        "reactions" to m.reactions.map { (emoji, who) -> obj("emoji" to emoji, "count" to who.size, "reacted_by_me" to (viewerId in who)) },
        "file_id" to file?.id,
        "file_name" to file?.name,
        "mime_type" to file?.mimeType,
        "byte_size" to file?.bytes?.size,
    )
}

/** DemoMessageCodec's wire form: the hex of a JSON envelope holding the text or the file caption. */
private fun envelope(text: String, file: StoredFile?): String {
    val json = if (file == null) obj("format" to "lanmenix_demo_tls_v1", "text" to text)
    else obj("format" to "lanmenix_demo_tls_file_v1", "caption" to text, "file_name" to file.name)
    return json.toString().encodeToByteArray().joinToString("") { "%02x".format(it) }
}
