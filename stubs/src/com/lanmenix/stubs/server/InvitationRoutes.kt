// Stand-in server (stubs/): the signed-in user's pending invitations, accepted or declined.
package com.lanmenix.stubs.server

fun Router.invitationRoutes() {
    fun Call.invitation() = org.invitations.firstOrNull { it.id == param("inviteId") && it.inviteeId == user.id } ?: throw Reply(404, "No such invitation")

    get("api/v1/managed/invitations") {
        ok("invitations" to org.invitations.filter { it.inviteeId == user.id }.map { org.invitationJson(it) })
    }

    // Accepting joins the chat with the invited role.
    post("api/v1/managed/invitations/{inviteId}/accept") {
        val inv = invitation()
        val chat = org.chat(inv.chatId)
        chat.members[user.id] = inv.role
        org.invitations.remove(inv)
        org.notify(chat.members.keys, "invitation.accepted", chat.id)
        ok("chat" to org.chatJson(chat, user.id))
    }

    post("api/v1/managed/invitations/{inviteId}/decline") {
        val inv = invitation()
        org.invitations.remove(inv)
        org.notify(listOf(user.id, inv.inviterId), "invitation.declined", inv.chatId)
        ok()
    }
}
