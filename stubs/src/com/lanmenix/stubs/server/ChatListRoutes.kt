// Stand-in server (stubs/): the chat list's chat and user avatars, and leaving a chat (the list itself
// is in HistoryRoutes).
package com.lanmenix.stubs.server

fun Router.chatListRoutes() {
    get("api/v1/managed/chats/{chatId}/avatar") { org.memberChat(param("chatId"), user.id).avatar ?: throw Reply(404, "No avatar") }
    get("api/v1/users/{userId}/avatar") {
        session // signed-in callers only
        org.user(param("userId")).avatar ?: throw Reply(404, "No avatar")
    }

    // The member leaves; the others and the leaver's own sockets hear of it.
    post("api/v1/managed/chats/{chatId}/leave") {
        val chat = org.memberChat(param("chatId"), user.id)
        chat.members.remove(user.id)
        org.notify(chat.members.keys + user.id, "chat.member_left", chat.id)
        ok()
    }
}
