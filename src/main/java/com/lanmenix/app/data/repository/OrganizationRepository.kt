/*
 * Wraps the organization, chat-management and invitation endpoints of the server API. Most methods
 * build a client for the given base URL, make one call, and turn any status other than "success"
 * or "exists" into an exception before returning the payload. Avatar uploads copy the picked
 * content into a temporary file, check its size and send it as multipart. Each upload then deletes
 * the matching on-disk cache entry. The load methods read that cache first and download only on a
 * miss, so uploads and loads must use the same cache directory name for a change to show.
 */
package com.lanmenix.app.data.repository

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.net.Uri
import com.lanmenix.app.data.api.ApiFactory
import com.lanmenix.app.data.api.LanmenixApi
import com.lanmenix.app.data.api.dto.ChatDetailsDto
import com.lanmenix.app.data.api.dto.CreateManagedChatRequestDto
import com.lanmenix.app.data.api.dto.CreatePrivateChatRequestDto
import com.lanmenix.app.data.api.dto.InvitationDto
import com.lanmenix.app.data.api.dto.InviteMemberRequestDto
import com.lanmenix.app.data.api.dto.ManagedInviteeRoleDto
import com.lanmenix.app.data.api.dto.OrganizationUserDto
import com.lanmenix.app.data.api.dto.UpdateChatRequestDto
import com.lanmenix.app.data.api.dto.UpdateMemberRoleRequestDto
import com.lanmenix.app.data.secure.SecureTokenStorage
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.MediaType.Companion.toMediaTypeOrNull
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.asRequestBody
import java.io.File

/**
 * Context supplies the content resolver and the app cache directory, and tokenStorage supplies the
 * access token and the current user.
 */
class OrganizationRepository(
    private val context: Context,
    private val tokenStorage: SecureTokenStorage
) {

    /**
     * A new client is built on every call, so each method talks to whatever base URL it receives,
     * with the token supplied through the lambda.
     */
    private fun api(baseUrl: String): LanmenixApi = ApiFactory.create(baseUrl) { tokenStorage.accessToken() }

    /**
     * A null status also fails, and error throws IllegalStateException carrying the server message
     * or "Request failed".
     */
    private fun requireSuccess(status: String?, message: String?) {
        if (status != "success" && status != "exists") {
            error(message ?: "Request failed")
        }
    }

    /**
     * The default empty query is passed to the server unchanged.
     */
    suspend fun colleagues(baseUrl: String, query: String = ""): List<OrganizationUserDto> {
        val response = api(baseUrl).getOrganizationUsers(query)
        requireSuccess(response.status, response.message)
        return response.results
    }

    suspend fun createPrivate(baseUrl: String, peerId: String): ChatDetailsDto {
        val response = api(baseUrl).createPrivateChat(CreatePrivateChatRequestDto(peerId))
        requireSuccess(response.status, response.message)
        return response.chat
    }

    /**
     * Example: type "channel" with {"a" to "member", "b" to "admin"} sends members a:reader and
     * b:admin, memberIds [a, b] and memberRole "reader". Any type other than "channel" is sent to
     * the group endpoint.
     */
    suspend fun createManaged(
        baseUrl: String,
        type: String,
        title: String,
        description: String,
        memberRoles: Map<String, String>
    ): ChatDetailsDto {
        // Channels use "reader" where groups use "member".
        val defaultRole = if (type == "channel") "reader" else "member"
        // Only "member" is rewritten, and only for channels. Other roles pass through unchanged.
        // memberIds is taken from this same list, so it keeps the map's order and entries.
        val invitees = memberRoles.map { (userId, role) ->
            val normalizedRole = when {
                type == "channel" && role == "member" -> "reader"
                else -> role
            }
            ManagedInviteeRoleDto(userId = userId, role = normalizedRole)
        }
        val body = CreateManagedChatRequestDto(
            title = title,
            description = description,
            memberIds = invitees.map { it.userId },
            memberRole = defaultRole,
            members = invitees
        )
        val response = if (type == "channel") api(baseUrl).createChannel(body) else api(baseUrl).createGroup(body)
        requireSuccess(response.status, response.message)
        return response.chat
    }

    suspend fun details(baseUrl: String, chatId: String): ChatDetailsDto {
        val response = api(baseUrl).getChatDetails(chatId)
        requireSuccess(response.status, response.message)
        return response.chat
    }

    suspend fun updateChat(baseUrl: String, chatId: String, title: String, description: String): ChatDetailsDto {
        val response = api(baseUrl).updateChat(chatId, UpdateChatRequestDto(title, description))
        requireSuccess(response.status, response.message)
        return response.chat
    }

    /**
     * Unlike createManaged, the role is sent exactly as given, with no channel mapping.
     */
    suspend fun invite(baseUrl: String, chatId: String, userId: String, role: String) {
        val response = api(baseUrl).inviteMember(chatId, InviteMemberRequestDto(userId, role))
        requireSuccess(response.status, response.message)
    }

    suspend fun updateRole(baseUrl: String, chatId: String, userId: String, role: String): ChatDetailsDto {
        val response = api(baseUrl).updateMemberRole(chatId, userId, UpdateMemberRoleRequestDto(role))
        requireSuccess(response.status, response.message)
        return response.chat
    }

    suspend fun removeMember(baseUrl: String, chatId: String, userId: String) {
        val response = api(baseUrl).removeMember(chatId, userId)
        requireSuccess(response.status, response.message)
    }

    suspend fun leaveManagedChat(baseUrl: String, chatId: String) {
        val response = api(baseUrl).leaveManagedChat(chatId)
        requireSuccess(response.status, response.message)
    }

    /**
     * Lists the invitations of one chat, while invitations below lists those of the current
     * account.
     */
    suspend fun pendingInvitations(baseUrl: String, chatId: String): List<InvitationDto> {
        val response = api(baseUrl).getChatInvitations(chatId)
        requireSuccess(response.status, response.message)
        return response.invitations
    }

    suspend fun revoke(baseUrl: String, chatId: String, inviteId: String) {
        val response = api(baseUrl).revokeInvitation(chatId, inviteId)
        requireSuccess(response.status, response.message)
    }

    suspend fun invitations(baseUrl: String): List<InvitationDto> {
        val response = api(baseUrl).getInvitations()
        requireSuccess(response.status, response.message)
        return response.invitations
    }

    suspend fun accept(baseUrl: String, inviteId: String) {
        val response = api(baseUrl).acceptInvitation(inviteId)
        requireSuccess(response.status, response.message)
    }

    suspend fun decline(baseUrl: String, inviteId: String) {
        val response = api(baseUrl).declineInvitation(inviteId)
        requireSuccess(response.status, response.message)
    }


    /**
     * The resulting ChatDetailsDto comes from the server response. The picked file is never sent
     * straight from its URI.
     */
    suspend fun uploadAvatar(baseUrl: String, chatId: String, sourceUri: Uri, contentType: String?, cacheDir: File): ChatDetailsDto = withContext(Dispatchers.IO) {
        // A random UUID in the name keeps concurrent uploads from sharing a temp file.
        val temp = File(cacheDir, "pg_avatar_${java.util.UUID.randomUUID()}")
        try {
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Cannot open selected avatar")
            // The limit is 2,097,152 bytes and is checked only after the whole stream is copied,
            // so an oversized file is written to cache before it is rejected.
            if (temp.length() > 2 * 1024 * 1024) error("Avatar must be 2 MB or smaller")
            // Precedence is the caller's type, then the resolver's type, then "image/jpeg".
            val mime = contentType ?: context.contentResolver.getType(sourceUri) ?: "image/jpeg"
            // Example: "image/gif" yields the name "avatar.jpg", while the part is still sent with
            // the gif media type.
            val extension = when (mime) {
                "image/png" -> "png"
                "image/webp" -> "webp"
                else -> "jpg"
            }
            val requestFile = temp.asRequestBody(mime.toMediaTypeOrNull())
            val part = MultipartBody.Part.createFormData("avatar", "avatar.$extension", requestFile)
            val response = api(baseUrl).uploadChatAvatar(chatId, part)
            requireSuccess(response.status, response.message)
            // The old picture cached by loadAvatar is dropped, so the new one is downloaded.
            avatarCacheFile("chat_avatars_v19", chatId).delete()
            response.chat
        } finally {
            // This runs on success and on every error, including the failure to open the source.
            temp.delete()
        }
    }

    /**
     * Example: id "a/b:c" becomes "a_b_c.img". The directory is created on each call if it is
     * missing.
     */
    private fun avatarCacheFile(directory: String, id: String): File =
        File(File(context.cacheDir, directory).apply { mkdirs() }, id.replace(Regex("[^A-Za-z0-9._-]"), "_") + ".img")

    suspend fun loadAvatar(baseUrl: String, chatId: String): Bitmap? = withContext(Dispatchers.IO) {
        val cached = avatarCacheFile("chat_avatars_v19", chatId)
        // An empty file, or one that does not decode, falls through to a fresh download that
        // overwrites it.
        if (cached.exists() && cached.length() > 0) {
            BitmapFactory.decodeFile(cached.absolutePath)?.let { return@withContext it }
        }
        val response = api(baseUrl).downloadChatAvatar(chatId)
        // Unlike the other calls, an HTTP failure or a missing body gives null instead of
        // throwing.
        if (!response.isSuccessful) return@withContext null
        val body = response.body() ?: return@withContext null
        // The bytes are written to the cache before decoding, so undecodable data stays on disk
        // and returns null. The next call tries to decode it, fails, and downloads again.
        body.byteStream().use { input -> cached.outputStream().use { output -> input.copyTo(output) } }
        BitmapFactory.decodeFile(cached.absolutePath)
    }


    suspend fun uploadProfileAvatar(
        baseUrl: String,
        sourceUri: Uri,
        contentType: String?,
        cacheDir: File
    ) = withContext(Dispatchers.IO) {
        // Same flow as uploadAvatar, but for the current account's own picture.
        val temp = File(cacheDir, "profile_avatar_${java.util.UUID.randomUUID()}")
        try {
            context.contentResolver.openInputStream(sourceUri)?.use { input ->
                temp.outputStream().use { output -> input.copyTo(output) }
            } ?: error("Cannot open avatar")
            if (temp.length() > 2 * 1024 * 1024) error("Avatar must be 2 MB or smaller")
            val mime = contentType ?: context.contentResolver.getType(sourceUri) ?: "image/jpeg"
            val request = temp.asRequestBody(mime.toMediaTypeOrNull())
            // The file name is always "avatar.jpg", whatever the media type.
            val part = MultipartBody.Part.createFormData("avatar", "avatar.jpg", request)
            val response = api(baseUrl).uploadProfileAvatar(part)
            requireSuccess(response.status, response.message)
            // The old picture cached by loadUserAvatar is dropped, so the new one is downloaded.
            tokenStorage.currentUser()?.userId?.let { avatarCacheFile("user_avatars_v21", it).delete() }
        } finally {
            temp.delete()
        }
    }

    /**
     * Same cache-then-download flow as loadAvatar, but keyed by user id in the user avatar
     * directory.
     */
    suspend fun loadUserAvatar(baseUrl: String, userId: String): Bitmap? = withContext(Dispatchers.IO) {
        val cached = avatarCacheFile("user_avatars_v21", userId)
        if (cached.exists() && cached.length() > 0) {
            BitmapFactory.decodeFile(cached.absolutePath)?.let { return@withContext it }
        }
        val response = api(baseUrl).downloadUserAvatar(userId)
        if (!response.isSuccessful) return@withContext null
        val body = response.body() ?: return@withContext null
        body.byteStream().use { input -> cached.outputStream().use { output -> input.copyTo(output) } }
        BitmapFactory.decodeFile(cached.absolutePath)
    }

}
