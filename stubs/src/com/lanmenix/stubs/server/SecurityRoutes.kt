// Stand-in server (stubs/): the security center, computed from the sign-ins and sessions the core
// state recorded (a successful sign-in from a device the user never signed in from raises an alert),
// with trust flags, acknowledged alerts and account events kept per user; password change; the
// user's E2EE devices (trust, revoke); notification preferences, the recovery backup and the
// profile avatar, kept per user.
package com.lanmenix.stubs.server

import kotlinx.serialization.json.JsonNull
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonPrimitive
import java.security.MessageDigest
import java.util.Base64

class AuditEvent(val id: String, val userId: String, val deviceId: String?, val type: String, val title: String, val at: String)

class SecurityState {
    /** "userId|deviceId" of trusted devices. */
    val trusted = HashSet<String>()
    /** ids of acknowledged alerts -> when. */
    val acknowledged = HashMap<String, String>()
    val events = mutableListOf<AuditEvent>()
    /** userId -> notification preferences, as the app's keys. */
    val preferences = HashMap<String, JsonObject>()
    /** userId -> the recovery backup as uploaded, and when. */
    val backups = HashMap<String, Pair<JsonObject, String>>()
}

fun Router.securityRoutes() {
    fun Call.state() = org.feature(SecurityState::class) { SecurityState() }
    fun Call.record(type: String, title: String, deviceId: String? = session.deviceId) {
        state().events += AuditEvent(newId("ev"), user.id, deviceId, type, title, now())
    }
    fun Call.logins() = org.logins.withIndex().filter { it.value.userId == user.id }
    fun Call.sessions() = org.sessions.values.filter { it.userId == user.id && it.active }

    /** One alert per successful sign-in from a device after the user's first, keyed by the sign-in's place in the log. */
    fun Call.alerts() = logins().filter { (i, l) ->
        l.success && logins().any { (j, e) -> j < i && e.success } && logins().none { (j, e) -> j < i && e.success && e.deviceId == l.deviceId }
    }.map { (i, l) ->
        val id = "alert-$i"
        obj(
            "alert_id" to id, "device_id" to l.deviceId, "severity" to "warning", "title" to "New sign-in from ${l.deviceName}",
            "body" to "${user.username} signed in from a new device at ${l.at}.", "created_at" to l.at, "acknowledged_at" to state().acknowledged[id],
        )
    }

    /** The devices the user signed in from, newest sign-in last. */
    fun Call.devices() = logins().filter { it.value.success }.groupBy { it.value.deviceId }.map { (deviceId, list) ->
        obj(
            "device_id" to deviceId, "install_id" to deviceId, "device_name" to list.last().value.deviceName, "platform" to "android",
            "trusted" to ("${user.id}|$deviceId" in state().trusted), "first_seen_at" to list.first().value.at, "last_seen_at" to list.last().value.at,
            "active_session_count" to sessions().count { it.deviceId == deviceId }, "is_current" to (deviceId == session.deviceId),
        )
    }

    get("api/v1/security/overview") {
        ok("overview" to obj(
            "current_device_id" to session.deviceId, "total_devices" to devices().size,
            "active_sessions" to sessions().size, "unread_alerts" to alerts().count { it["acknowledged_at"] == toJson(null) },
        ))
    }
    get("api/v1/security/devices") { ok("devices" to devices()) }
    get("api/v1/security/sessions") {
        ok("sessions" to sessions().map { obj("session_id" to it.refreshToken, "device_id" to it.deviceId, "created_at" to it.createdAt) })
    }
    get("api/v1/security/logins") {
        ok("logins" to logins().map { (i, l) ->
            obj("event_id" to "login-$i", "device_id" to l.deviceId, "success" to l.success, "failure_reason" to if (l.success) null else "invalid_credentials", "occurred_at" to l.at)
        })
    }
    get("api/v1/security/audit") {
        val signIns = logins().map { (i, l) -> AuditEvent("login-$i", l.userId, l.deviceId, if (l.success) "login" else "login_failed", "Sign-in from ${l.deviceName}", l.at) }
        ok("events" to (signIns + state().events.filter { it.userId == user.id }).sortedBy { it.at }.map {
            obj("event_id" to it.id, "device_id" to it.deviceId, "event_type" to it.type, "severity" to "info", "title" to it.title, "created_at" to it.at)
        })
    }
    get("api/v1/security/alerts") { ok("alerts" to alerts()) }

    patch("api/v1/security/devices/{deviceId}/trusted") {
        val deviceId = param("deviceId")
        if (logins().none { it.value.deviceId == deviceId && it.value.success }) throw Reply(404, "No such device")
        if (bool("trusted") == true) state().trusted += "${user.id}|$deviceId" else state().trusted -= "${user.id}|$deviceId"
        record("device_trust", if (bool("trusted") == true) "Device trusted" else "Device untrusted", deviceId)
        ok()
    }

    // Ends every session of that device: its tokens no longer sign requests.
    post("api/v1/security/devices/{deviceId}/terminate") {
        val deviceId = param("deviceId")
        val ended = sessions().filter { it.deviceId == deviceId }
        ended.forEach { it.active = false }
        record("sessions_terminated", "${ended.size} session(s) ended", deviceId)
        ok()
    }

    post("api/v1/security/alerts/{alertId}/acknowledge") {
        if (alerts().none { it["alert_id"] == toJson(param("alertId")) }) throw Reply(404, "No such alert")
        state().acknowledged.putIfAbsent(param("alertId"), now())
        ok()
    }

    // The current password must match; the new one replaces it and the other devices' sessions end.
    // A refusal is answered like a failed sign-in: status "error" with the message.
    post("api/v1/security/change-password") {
        if (str("current_password") != user.password) return@post obj("status" to "error", "message" to "Current password is incorrect")
        val next = str("new_password").orEmpty()
        if (next.length < 8) return@post obj("status" to "error", "message" to "The new password must have at least 8 characters")
        user.password = next
        sessions().filter { it.deviceId != session.deviceId }.forEach { it.active = false }
        record("password_changed", "Password changed")
        ok()
    }

    // Notification preferences per user; a PATCH changes only the keys it sends.
    val defaults = obj("notifications_enabled" to true, "quiet_hours_enabled" to false, "quiet_hours_start" to null, "quiet_hours_end" to null, "timezone" to "UTC")
    get("api/v1/notifications/preferences") { JsonObject(state().preferences[user.id] ?: defaults) }
    patch("api/v1/notifications/preferences") {
        val sent = body.filterKeys { it in defaults }.filterValues { it !is JsonNull }
        JsonObject((state().preferences[user.id] ?: defaults) + sent).also { state().preferences[user.id] = it }
    }

    // The profile picture, served by GET api/v1/users/{id}/avatar (ChatListRoutes).
    post("api/v1/profile/avatar") {
        user.avatar = multipart()["avatar"] ?: throw Reply(400, "avatar is required")
        ok()
    }

    // The user's registered E2EE devices, with their fingerprints as the app computes them.
    fun Call.e2ee() = org.feature(E2eeState::class) { E2eeState() }
    fun Call.ownE2eeDevice() = "${user.id}|${param("deviceId")}".also { if (e2ee().devices[user.id]?.containsKey(param("deviceId")) != true) throw Reply(404, "No such E2EE device") }
    get("api/v1/e2ee/devices") {
        ok("devices" to e2ee().devices[user.id].orEmpty().map { (deviceId, bundle) ->
            val keys = listOf("identity_dh_public", "identity_signing_public").map { bundle.getValue(it).jsonPrimitive.content }
            val digest = MessageDigest.getInstance("SHA-256").digest("LANMENIX-E2EE/1\n${keys[0]}\n${keys[1]}".toByteArray())
            JsonObject(bundle + obj(
                "is_active" to ("${user.id}|$deviceId" !in e2ee().revoked), "trusted" to ("${user.id}|$deviceId" in e2ee().trusted),
                "fingerprint" to digest.take(16).joinToString(":") { "%02X".format(it) },
                "available_prekeys" to e2ee().prekeys["${user.id}|$deviceId"]?.size,
            ))
        })
    }
    patch("api/v1/e2ee/devices/{deviceId}/trust") {
        val key = ownE2eeDevice()
        if (bool("trusted") == true) e2ee().trusted += key else e2ee().trusted -= key
        ok()
    }
    delete("api/v1/e2ee/devices/{deviceId}") {
        e2ee().revoked += ownE2eeDevice()
        record("e2ee_device_revoked", "E2EE device revoked", param("deviceId"))
        ok()
    }

    // One encrypted recovery backup per user, stored as sent; a new upload replaces it.
    fun Call.backupStatus() = state().backups[user.id]?.let { (backup, at) ->
        ok("exists" to true, "size_bytes" to Base64.getUrlDecoder().decode(backup.getValue("ciphertext").jsonPrimitive.content).size,
            "version" to (backup["version"] ?: toJson(1)), "updated_at" to at)
    } ?: ok("exists" to false)
    post("api/v1/e2ee/recovery/backup") {
        listOf("ciphertext", "salt", "nonce", "iterations", "checksum").forEach { if (str(it) == null) throw Reply(400, "$it is required") }
        state().backups[user.id] = body to now()
        backupStatus()
    }
    get("api/v1/e2ee/recovery/backup") { backupStatus() }
    get("api/v1/e2ee/recovery/backup/download") {
        JsonObject(ok() + (state().backups[user.id]?.first ?: throw Reply(404, "No recovery backup")))
    }
    delete("api/v1/e2ee/recovery/backup") { state().backups.remove(user.id); ok() }
}
