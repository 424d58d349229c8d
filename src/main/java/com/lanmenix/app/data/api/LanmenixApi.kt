/*
 * Declares the HTTP contract that ApiFactory.create turns into a live client. Every method is a
 * suspend function. Those returning a DTO yield the decoded JSON body and throw HttpException on a
 * non-2xx status. The four @Streaming downloads instead return the raw Response, so the caller
 * checks the status and reads the body itself. Paths have no leading slash, so they resolve
 * beneath the base URL's path. Endpoints are grouped by prefix: auth, notifications, security,
 * crypto, e2ee, users, managed and chats.
 */
package com.lanmenix.app.data.api

import com.lanmenix.app.crypto.v1.E2eeDeviceBundleResponse
import com.lanmenix.app.crypto.v1.E2eeDeviceBundleUpload
import com.lanmenix.app.crypto.v1.PreKeyClaimRequest
import com.lanmenix.app.crypto.v1.PreKeyClaimResponse
import com.lanmenix.app.data.api.dto.ChangePasswordRequestDto
import com.lanmenix.app.data.api.dto.ChatDetailsResponseDto
import com.lanmenix.app.data.api.dto.ChatNotificationPreferencesDto
import com.lanmenix.app.data.api.dto.ChatReadRequestDto
import com.lanmenix.app.data.api.dto.ChatsResponseDto
import com.lanmenix.app.data.api.dto.CreateChatResponseDto
import com.lanmenix.app.data.api.dto.CreateManagedChatRequestDto
import com.lanmenix.app.data.api.dto.CreatePrivateChatRequestDto
import com.lanmenix.app.data.api.dto.DemoFileUploadResponseDto
import com.lanmenix.app.data.api.dto.DemoFilesResponseDto
import com.lanmenix.app.data.api.dto.DemoTextMessageRequestDto
import com.lanmenix.app.data.api.dto.DeviceRegistrationRequestDto
import com.lanmenix.app.data.api.dto.DeviceRegistrationResponseDto
import com.lanmenix.app.data.api.dto.E2eeAttachmentUploadResponseDto
import com.lanmenix.app.data.api.dto.E2eeDevicesResponseDto
import com.lanmenix.app.data.api.dto.E2eeMessagesResponseDto
import com.lanmenix.app.data.api.dto.E2eeSendMessageRequestDto
import com.lanmenix.app.data.api.dto.E2eeSendMessageResponseDto
import com.lanmenix.app.data.api.dto.E2eeTrustRequestDto
import com.lanmenix.app.data.api.dto.EditDemoMessageRequestDto
import com.lanmenix.app.data.api.dto.EmptyResponseDto
import com.lanmenix.app.data.api.dto.ForwardMessageRequestDto
import com.lanmenix.app.data.api.dto.ForwardMessageResponseDto
import com.lanmenix.app.data.api.dto.HistoryResponseDto
import com.lanmenix.app.data.api.dto.InvitationsResponseDto
import com.lanmenix.app.data.api.dto.InviteMemberRequestDto
import com.lanmenix.app.data.api.dto.LoginRequestDto
import com.lanmenix.app.data.api.dto.LoginResponseDto
import com.lanmenix.app.data.api.dto.MessageMutationResponseDto
import com.lanmenix.app.data.api.dto.NotificationEventsResponseDto
import com.lanmenix.app.data.api.dto.NotificationPreferencesDto
import com.lanmenix.app.data.api.dto.OrganizationUsersResponseDto
import com.lanmenix.app.data.api.dto.PinsResponseDto
import com.lanmenix.app.data.api.dto.PreKeyBundleDto
import com.lanmenix.app.data.api.dto.ReactionRequestDto
import com.lanmenix.app.data.api.dto.RecoveryBackupDownloadDto
import com.lanmenix.app.data.api.dto.RecoveryBackupStatusDto
import com.lanmenix.app.data.api.dto.RecoveryBackupUploadDto
import com.lanmenix.app.data.api.dto.SearchMessagesResponseDto
import com.lanmenix.app.data.api.dto.SecurityAlertsResponseDto
import com.lanmenix.app.data.api.dto.SecurityAuditResponseDto
import com.lanmenix.app.data.api.dto.SecurityDevicesResponseDto
import com.lanmenix.app.data.api.dto.SecurityLoginsResponseDto
import com.lanmenix.app.data.api.dto.SecurityOverviewResponseDto
import com.lanmenix.app.data.api.dto.SecuritySessionsResponseDto
import com.lanmenix.app.data.api.dto.SendMessageRequestDto
import com.lanmenix.app.data.api.dto.SendMessageResponseDto
import com.lanmenix.app.data.api.dto.UpdateChatNotificationPreferencesRequestDto
import com.lanmenix.app.data.api.dto.UpdateChatRequestDto
import com.lanmenix.app.data.api.dto.UpdateMemberRoleRequestDto
import com.lanmenix.app.data.api.dto.UpdateNotificationPreferencesRequestDto
import com.lanmenix.app.data.api.dto.UpdateTrustedDeviceRequestDto
import com.lanmenix.app.data.api.dto.UploadPreKeysRequestDto
import okhttp3.MultipartBody
import okhttp3.RequestBody
import okhttp3.ResponseBody
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PATCH
import retrofit2.http.POST
import retrofit2.http.Part
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Streaming

interface LanmenixApi {

    /**
     * A rejected login surfaces as an HttpException thrown from this call, not as a field of
     * LoginResponseDto.
     */
    @POST("api/v1/auth/login")
    suspend fun login(@Body request: LoginRequestDto): LoginResponseDto

    @GET("api/v1/users/{userId}/avatar")
    @Streaming
    suspend fun downloadUserAvatar(@Path("userId") userId: String): Response<ResponseBody>

    @GET("api/v1/chats")
    suspend fun getChats(): ChatsResponseDto

    /**
     * The default is always sent, so a bare call requests limit=50.
     */
    @GET("api/v1/notifications/events")
    suspend fun getNotificationEvents(@Query("limit") limit: Int = 50): NotificationEventsResponseDto

    @GET("api/v1/notifications/preferences")
    suspend fun getNotificationPreferences(): NotificationPreferencesDto

    /**
     * PATCH returns a full NotificationPreferencesDto rather than an empty body, so the caller can
     * take the stored values from the reply.
     */
    @PATCH("api/v1/notifications/preferences")
    suspend fun updateNotificationPreferences(
        @Body request: UpdateNotificationPreferencesRequestDto
    ): NotificationPreferencesDto

    @POST("api/v1/notifications/devices")
    suspend fun registerNotificationDevice(
        @Body request: DeviceRegistrationRequestDto
    ): DeviceRegistrationResponseDto

    /**
     * The security reads take no arguments. Only the request headers, including the bearer token
     * added in ApiFactory, identify the caller.
     */
    @GET("api/v1/security/audit")
    suspend fun getSecurityAudit(): SecurityAuditResponseDto

    @GET("api/v1/security/overview")
    suspend fun getSecurityOverview(): SecurityOverviewResponseDto

    @GET("api/v1/security/sessions")
    suspend fun getSecuritySessions(): SecuritySessionsResponseDto

    @GET("api/v1/security/devices")
    suspend fun getSecurityDevices(): SecurityDevicesResponseDto

    @GET("api/v1/security/logins")
    suspend fun getSecurityLogins(): SecurityLoginsResponseDto

    @GET("api/v1/security/alerts")
    suspend fun getSecurityAlerts(): SecurityAlertsResponseDto

    @POST("api/v1/security/change-password")
    suspend fun changePassword(@Body request: ChangePasswordRequestDto): EmptyResponseDto

    /**
     * Retrofit URL-encodes path values, so an id containing '/' or '?' stays inside its own
     * segment.
     */
    @PATCH("api/v1/security/devices/{deviceId}/trusted")
    suspend fun updateTrustedDevice(
        @Path("deviceId") deviceId: String,
        @Body request: UpdateTrustedDeviceRequestDto
    ): EmptyResponseDto

    /**
     * POST with no body; the device id in the path is the only input.
     */
    @POST("api/v1/security/devices/{deviceId}/terminate")
    suspend fun terminateDeviceSessions(@Path("deviceId") deviceId: String): EmptyResponseDto

    @POST("api/v1/security/alerts/{alertId}/acknowledge")
    suspend fun acknowledgeSecurityAlert(@Path("alertId") alertId: String): EmptyResponseDto

    @GET("api/v1/crypto/prekey-bundle/{userId}")
    suspend fun fetchPreKeyBundle(@Path("userId") userId: String): PreKeyBundleDto

    @POST("api/v1/crypto/prekeys")
    suspend fun uploadPreKeys(@Body request: UploadPreKeysRequestDto): EmptyResponseDto

    /**
     * The crypto.v1 upload type is serialized directly by the JSON converter, with no separate DTO
     * in between.
     */
    @POST("api/v1/e2ee/devices/register")
    suspend fun registerE2eeDevice(@Body request: E2eeDeviceBundleUpload): EmptyResponseDto

    @GET("api/v1/e2ee/devices")
    suspend fun getOwnE2eeDevices(): E2eeDevicesResponseDto

    /**
     * This uses the same device path as revokeE2eeDevice; PATCH on /trust changes trust while
     * DELETE on the bare path revokes.
     */
    @PATCH("api/v1/e2ee/devices/{deviceId}/trust")
    suspend fun updateE2eeDeviceTrust(
        @Path("deviceId") deviceId: String,
        @Body request: E2eeTrustRequestDto
    ): EmptyResponseDto

    @DELETE("api/v1/e2ee/devices/{deviceId}")
    suspend fun revokeE2eeDevice(@Path("deviceId") deviceId: String): EmptyResponseDto

    /**
     * One backup path serves upload (POST), status (GET) and deletion (DELETE). Only the download
     * uses its own /download subpath.
     */
    @POST("api/v1/e2ee/recovery/backup")
    suspend fun uploadRecoveryBackup(@Body request: RecoveryBackupUploadDto): RecoveryBackupStatusDto

    @GET("api/v1/e2ee/recovery/backup")
    suspend fun getRecoveryBackupStatus(): RecoveryBackupStatusDto

    @GET("api/v1/e2ee/recovery/backup/download")
    suspend fun downloadRecoveryBackup(): RecoveryBackupDownloadDto

    @DELETE("api/v1/e2ee/recovery/backup")
    suspend fun deleteRecoveryBackup(): EmptyResponseDto

    /**
     * The user id goes into the path, and the response type comes from the crypto.v1 package, like
     * the claim call below.
     */
    @GET("api/v1/e2ee/users/{userId}/bundles")
    suspend fun getE2eeBundles(@Path("userId") userId: String): E2eeDeviceBundleResponse

    @POST("api/v1/e2ee/prekeys/claim")
    suspend fun claimE2eePrekey(@Body request: PreKeyClaimRequest): PreKeyClaimResponse

    /**
     * POST to the chat's e2ee messages path. getE2eeMessages reads from the same path with GET.
     */
    @POST("api/v1/e2ee/chats/{chatId}/messages")
    suspend fun sendE2eeMessage(
        @Path("chatId") chatId: String,
        @Body request: E2eeSendMessageRequestDto
    ): E2eeSendMessageResponseDto

    /**
     * Both defaults are always sent, so a call with only chatId and deviceId requests
     * after_sequence=0&limit=100.
     */
    @GET("api/v1/e2ee/chats/{chatId}/messages")
    suspend fun getE2eeMessages(
        @Path("chatId") chatId: String,
        @Query("device_id") deviceId: String,
        @Query("after_sequence") afterSequence: Long = 0,
        @Query("limit") limit: Int = 100
    ): E2eeMessagesResponseDto

    /**
     * file_id is a named text part. blob has no name in its annotation, which Retrofit only allows
     * for MultipartBody.Part, so that part must carry its own form-data name and filename.
     */
    @Multipart
    @POST("api/v1/e2ee/chats/{chatId}/attachments")
    suspend fun uploadE2eeAttachment(
        @Path("chatId") chatId: String,
        @Part("file_id") fileId: RequestBody,
        @Part blob: MultipartBody.Part
    ): E2eeAttachmentUploadResponseDto

    /**
     * Both ids are encoded into the path. The body streams, so large attachments are not held in
     * memory before the caller reads them.
     */
    @GET("api/v1/e2ee/chats/{chatId}/attachments/{fileId}")
    @Streaming
    suspend fun downloadE2eeAttachment(
        @Path("chatId") chatId: String,
        @Path("fileId") fileId: String
    ): Response<ResponseBody>

    /**
     * q always has a value, so the query parameter is sent even when the caller omits it.
     */
    @GET("api/v1/users")
    suspend fun getOrganizationUsers(@Query("q") query: String = ""): OrganizationUsersResponseDto

    /**
     * This returns the same DTO as getOrganizationUsers, so callers can render both lists with one
     * model.
     */
    @GET("api/v1/users/search")
    suspend fun searchUsers(@Query("q") query: String): OrganizationUsersResponseDto

    @POST("api/v1/chats/private")
    suspend fun createPrivateChat(@Body request: CreatePrivateChatRequestDto): CreateChatResponseDto

    /**
     * Groups and channels share CreateManagedChatRequestDto and differ only in the last path
     * segment.
     */
    @POST("api/v1/managed/chats/group")
    suspend fun createGroup(@Body request: CreateManagedChatRequestDto): CreateChatResponseDto

    @POST("api/v1/managed/chats/channel")
    suspend fun createChannel(@Body request: CreateManagedChatRequestDto): CreateChatResponseDto

    @GET("api/v1/managed/invitations")
    suspend fun getInvitations(): InvitationsResponseDto

    /**
     * Unlike getInvitations, this lists invitations for one chat. The same path with POST invites
     * a member.
     */
    @GET("api/v1/managed/chats/{chatId}/invitations")
    suspend fun getChatInvitations(@Path("chatId") chatId: String): InvitationsResponseDto

    @POST("api/v1/managed/chats/{chatId}/invitations")
    suspend fun inviteMember(
        @Path("chatId") chatId: String,
        @Body request: InviteMemberRequestDto
    ): EmptyResponseDto

    /**
     * Both ids must match for the DELETE to target the intended invitation, since each is a
     * separate path segment.
     */
    @DELETE("api/v1/managed/chats/{chatId}/invitations/{inviteId}")
    suspend fun revokeInvitation(
        @Path("chatId") chatId: String,
        @Path("inviteId") inviteId: String
    ): EmptyResponseDto

    @GET("api/v1/managed/chats/{chatId}/notifications")
    suspend fun getChatNotificationPreferences(
        @Path("chatId") chatId: String
    ): ChatNotificationPreferencesDto

    /**
     * Like the global preferences, the PATCH returns the resulting per-chat
     * ChatNotificationPreferencesDto.
     */
    @PATCH("api/v1/managed/chats/{chatId}/notifications")
    suspend fun updateChatNotificationPreferences(
        @Path("chatId") chatId: String,
        @Body request: UpdateChatNotificationPreferencesRequestDto
    ): ChatNotificationPreferencesDto

    @GET("api/v1/managed/chats/{chatId}")
    suspend fun getChatDetails(@Path("chatId") chatId: String): ChatDetailsResponseDto

    /**
     * Returns full ChatDetailsResponseDto, as do uploadChatAvatar and updateMemberRole, so one
     * reply can refresh the whole chat view.
     */
    @PATCH("api/v1/managed/chats/{chatId}")
    suspend fun updateChat(
        @Path("chatId") chatId: String,
        @Body request: UpdateChatRequestDto
    ): ChatDetailsResponseDto

    @Multipart
    @POST("api/v1/managed/chats/{chatId}/avatar")
    suspend fun uploadChatAvatar(
        @Path("chatId") chatId: String,
        @Part avatar: MultipartBody.Part
    ): ChatDetailsResponseDto

    /**
     * Unlike the chat avatar upload, this returns EmptyResponseDto, so the caller learns nothing
     * new about the profile from the reply.
     */
    @Multipart
    @POST("api/v1/profile/avatar")
    suspend fun uploadProfileAvatar(
        @Part avatar: MultipartBody.Part
    ): EmptyResponseDto

    /**
     * This is a streaming download, so the caller handles a non-2xx status and closes the body, as
     * with downloadUserAvatar.
     */
    @GET("api/v1/managed/chats/{chatId}/avatar")
    @Streaming
    suspend fun downloadChatAvatar(@Path("chatId") chatId: String): Response<ResponseBody>

    @PATCH("api/v1/managed/chats/{chatId}/members/{memberId}/role")
    suspend fun updateMemberRole(
        @Path("chatId") chatId: String,
        @Path("memberId") memberId: String,
        @Body request: UpdateMemberRoleRequestDto
    ): ChatDetailsResponseDto

    /**
     * A DELETE on the member path removes them. PATCH on its /role subpath changes their role
     * instead.
     */
    @DELETE("api/v1/managed/chats/{chatId}/members/{memberId}")
    suspend fun removeMember(
        @Path("chatId") chatId: String,
        @Path("memberId") memberId: String
    ): EmptyResponseDto

    @POST("api/v1/managed/chats/{chatId}/leave")
    suspend fun leaveManagedChat(@Path("chatId") chatId: String): EmptyResponseDto

    /**
     * No paging or limit parameters are sent, so whatever the server returns for the chat arrives
     * in one HistoryResponseDto.
     */
    @GET("api/v1/chats/{chatId}/messages")
    suspend fun getHistory(@Path("chatId") chatId: String): HistoryResponseDto

    /**
     * The search text goes in q and is URL-encoded as a query value.
     */
    @GET("api/v1/chats/{chatId}/messages/search")
    suspend fun searchMessages(
        @Path("chatId") chatId: String,
        @Query("q") query: String
    ): SearchMessagesResponseDto

    @POST("api/v1/chats/{chatId}/read")
    suspend fun markChatRead(
        @Path("chatId") chatId: String,
        @Body request: ChatReadRequestDto
    ): EmptyResponseDto

    /**
     * This shares its path with getHistory, using POST to send and GET to read.
     */
    @POST("api/v1/chats/{chatId}/messages")
    suspend fun sendSecureMessage(
        @Path("chatId") chatId: String,
        @Body request: SendMessageRequestDto
    ): SendMessageResponseDto

    @GET("api/v1/files/chats/{chatId}/demo-files")
    suspend fun getDemoFiles(@Path("chatId") chatId: String): DemoFilesResponseDto

    /**
     * Parts are written in parameter order: the file part first, then the named file_id and
     * client_message_id text parts.
     */
    @Multipart
    @POST("api/v1/files/chats/{chatId}/demo-upload")
    suspend fun uploadDemoFile(
        @Path("chatId") chatId: String,
        @Part file: MultipartBody.Part,
        @Part("file_id") fileId: RequestBody,
        @Part("client_message_id") clientMessageId: RequestBody
    ): DemoFileUploadResponseDto

    /**
     * fileId sits before the /demo-download segment, unlike the e2ee download where it is last.
     */
    @GET("api/v1/files/chats/{chatId}/{fileId}/demo-download")
    @Streaming
    suspend fun downloadDemoFile(
        @Path("chatId") chatId: String,
        @Path("fileId") fileId: String
    ): Response<ResponseBody>

    @POST("api/v1/chats/{chatId}/demo-messages")
    suspend fun sendDemoTextMessage(
        @Path("chatId") chatId: String,
        @Body request: DemoTextMessageRequestDto
    ): SendMessageResponseDto

    /**
     * PATCH and DELETE on the same message path both return MessageMutationResponseDto.
     */
    @PATCH("api/v1/chats/{chatId}/messages/{messageId}")
    suspend fun editDemoMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body request: EditDemoMessageRequestDto
    ): MessageMutationResponseDto

    @DELETE("api/v1/chats/{chatId}/messages/{messageId}")
    suspend fun deleteMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): MessageMutationResponseDto

    @POST("api/v1/chats/{chatId}/messages/{messageId}/reactions")
    suspend fun addReaction(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body request: ReactionRequestDto
    ): EmptyResponseDto

    /**
     * The emoji is a path segment. Retrofit percent-encodes its UTF-8 bytes, so non-ASCII
     * characters survive the URL.
     */
    @DELETE("api/v1/chats/{chatId}/messages/{messageId}/reactions/{emoji}")
    suspend fun removeReaction(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Path("emoji") emoji: String
    ): EmptyResponseDto

    /**
     * The request body names the destination; the source chat and message come from the path.
     */
    @POST("api/v1/chats/{chatId}/messages/{messageId}/forward")
    suspend fun forwardMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String,
        @Body request: ForwardMessageRequestDto
    ): ForwardMessageResponseDto

    /**
     * Pinning and unpinning share one path, using POST to add and DELETE to remove.
     * getPinnedMessages lists the result.
     */
    @POST("api/v1/chats/{chatId}/messages/{messageId}/pin")
    suspend fun pinMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): EmptyResponseDto

    @DELETE("api/v1/chats/{chatId}/messages/{messageId}/pin")
    suspend fun unpinMessage(
        @Path("chatId") chatId: String,
        @Path("messageId") messageId: String
    ): EmptyResponseDto

    @GET("api/v1/chats/{chatId}/pins")
    suspend fun getPinnedMessages(@Path("chatId") chatId: String): PinsResponseDto

    /**
     * Accept and decline take only the invitation id, with no chat id, unlike revokeInvitation.
     */
    @POST("api/v1/managed/invitations/{inviteId}/accept")
    suspend fun acceptInvitation(@Path("inviteId") inviteId: String): EmptyResponseDto

    @POST("api/v1/managed/invitations/{inviteId}/decline")
    suspend fun declineInvitation(@Path("inviteId") inviteId: String): EmptyResponseDto
}
