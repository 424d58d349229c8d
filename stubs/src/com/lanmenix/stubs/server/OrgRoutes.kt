// Stand-in server (stubs/): the organisation's users and managed groups and channels: creation with
// invitations, details and their edits, avatar upload, member roles and removal (owner and admins
// only), per-member notification mute, and a chat's pending invitations.
package com.lanmenix.stubs.server

import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.time.Duration
import java.time.Instant

const val MAX_MEMBERS = 200

/** "userId|chatId" -> muted until (a timestamp or "forever"), and those who asked for mentions only. */
class ChatMutes {
    val mutedUntil = HashMap<String, String>()
    val mentionsOnly = HashSet<String>()
}

/** A managed chat as its member sees it, with the creator's name and the member limit. */
fun Org.detailsJson(chat: Chat, viewerId: String) = obj(
    *chatJson(chat, viewerId).toList().toTypedArray(),
    "created_by_username" to chat.createdBy?.let { users[it]?.username }.orEmpty(),
    "max_members" to MAX_MEMBERS,
)

fun Org.invitationJson(inv: Invitation) = chat(inv.chatId).let { chat ->
    obj(
        "invite_id" to inv.id, "chat_id" to chat.id, "title" to chat.title, "type" to chat.type, "role" to inv.role,
        "inviter_username" to user(inv.inviterId).username, "sent_at" to inv.sentAt,
        "invitee_user_id" to inv.inviteeId, "invitee_username" to user(inv.inviteeId).username, "invite_type" to chat.type,
        "expires_at" to Instant.parse(inv.sentAt).plus(Duration.ofDays(7)).toString(),
    )
}

/** A refusal the app shows: it reads the body's status and message (as in the sign-in answer), not the HTTP code. */
fun refuse(message: String): Nothing = throw Reply(200, message)

fun Router.orgRoutes() {
    fun Call.managedChat() = org.memberChat(param("chatId"), user.id)
    fun Call.managerChat(what: String) = managedChat().also {
        if (it.members[user.id] !in setOf("owner", "admin")) refuse("Only the owner and admins may $what")
    }
    fun Call.details(chat: Chat) = ok("chat" to org.detailsJson(chat, user.id))
    fun Call.mutes() = org.feature(ChatMutes::class) { ChatMutes() }
    fun Call.mutesJson(chat: Chat) = "${user.id}|${chat.id}".let { key ->
        ok("chat_id" to chat.id, "muted_until" to mutes().mutedUntil[key], "mentions_only" to (key in mutes().mentionsOnly))
    }
    fun Call.invite(chat: Chat, inviteeId: String, role: String) {
        val invitee = org.user(inviteeId)
        if (invitee.id in chat.members) refuse("${invitee.username} is already a member")
        if (org.invitations.any { it.chatId == chat.id && it.inviteeId == invitee.id }) refuse("${invitee.username} is already invited")
        org.invitations += Invitation(newId("i"), chat.id, invitee.id, user.id, role, now())
        org.notify(listOf(invitee.id), "invitation.created", chat.id)
    }

    // Colleagues: everyone but the caller, matched on name, department or job title.
    get("api/v1/users") {
        val q = query("q").orEmpty().trim()
        val devices = org.feature(E2eeState::class) { E2eeState() }.devices
        ok("results" to org.users.values.filter { it.id != user.id }
            .filter { u -> listOf(u.username, u.department, u.jobTitle).any { it.contains(q, ignoreCase = true) } }
            .map { obj(*userJson(it).toList().toTypedArray(), "active_devices" to (devices[it.id]?.size ?: 0)) })
    }

    // The creator owns the new chat; each invitee gets an invitation with its own role.
    for (type in listOf("group", "channel")) post("api/v1/managed/chats/$type") {
        val title = str("title")?.trim().orEmpty().ifEmpty { refuse("Title is required") }
        val chat = Chat(newId(type.take(1)), type, title, str("description").orEmpty(), mutableMapOf(user.id to "owner"), user.id, now())
        org.chats[chat.id] = chat
        body["members"]?.jsonArray?.map { it.jsonObject }?.forEach { m ->
            invite(chat, m.getValue("user_id").jsonPrimitive.content, m["role"]?.jsonPrimitive?.content ?: str("member_role") ?: "member")
        }
        org.notify(listOf(user.id), "chat.created", chat.id)
        details(chat)
    }

    get("api/v1/managed/chats/{chatId}") { details(managedChat()) }
    patch("api/v1/managed/chats/{chatId}") {
        val chat = managerChat("edit the chat")
        str("title")?.let { chat.title = it.trim().ifEmpty { refuse("Title is required") } }
        str("description")?.let { chat.description = it }
        org.notify(chat.members.keys, "chat.updated", chat.id)
        details(chat)
    }
    post("api/v1/managed/chats/{chatId}/avatar") {
        val chat = managerChat("change the avatar")
        chat.avatar = multipart()["avatar"] ?: refuse("avatar is required")
        chat.avatarUpdatedAt = now()
        org.notify(chat.members.keys, "chat.updated", chat.id)
        details(chat)
    }

    patch("api/v1/managed/chats/{chatId}/members/{memberId}/role") {
        // The refusal carries the chat as it stands: the app's answer type requires a chat.
        val chat = managedChat()
        if (chat.members[user.id] !in setOf("owner", "admin")) {
            return@patch obj("status" to "error", "message" to "Only the owner and admins may change roles", "chat" to org.detailsJson(chat, user.id))
        }
        val memberId = param("memberId")
        val role = str("role") ?: refuse("role is required")
        if (chat.members[memberId] == null) throw Reply(404, "Not a member of this chat")
        if (chat.members[memberId] == "owner" || role == "owner") refuse("The owner's role cannot change")
        if (role !in setOf("admin", "member", "reader")) refuse("Unknown role $role")
        chat.members[memberId] = role
        org.notify(chat.members.keys, "chat.member_role", chat.id)
        details(chat)
    }
    delete("api/v1/managed/chats/{chatId}/members/{memberId}") {
        val chat = managerChat("remove participants")
        val memberId = param("memberId")
        if (chat.members[memberId] == "owner") refuse("The owner cannot be removed")
        chat.members.remove(memberId) ?: throw Reply(404, "Not a member of this chat")
        org.notify(chat.members.keys + memberId, "chat.member_removed", chat.id)
        ok()
    }

    get("api/v1/managed/chats/{chatId}/notifications") { mutesJson(managedChat()) }
    // "unmuted" clears the mute; any other value is kept as the time (or "forever") it lasts until.
    patch("api/v1/managed/chats/{chatId}/notifications") {
        val chat = managedChat()
        val key = "${user.id}|${chat.id}"
        str("muted_until")?.let { if (it == "unmuted") mutes().mutedUntil.remove(key) else mutes().mutedUntil[key] = it }
        bool("mentions_only")?.let { if (it) mutes().mentionsOnly += key else mutes().mentionsOnly -= key }
        mutesJson(chat)
    }

    get("api/v1/managed/chats/{chatId}/invitations") {
        val chat = managerChat("see invitations")
        ok("invitations" to org.invitations.filter { it.chatId == chat.id }.map { org.invitationJson(it) })
    }
    post("api/v1/managed/chats/{chatId}/invitations") {
        invite(managerChat("invite"), str("user_id") ?: refuse("user_id is required"), str("role") ?: "member")
        ok()
    }
    delete("api/v1/managed/chats/{chatId}/invitations/{inviteId}") {
        val chat = managerChat("revoke invitations")
        val inv = org.invitations.firstOrNull { it.id == param("inviteId") && it.chatId == chat.id } ?: throw Reply(404, "No such invitation")
        org.invitations.remove(inv)
        org.notify(listOf(inv.inviteeId), "invitation.revoked", chat.id)
        ok()
    }
}
