// Stand-in server (stubs/): push device registration; the devices are kept per user.
package com.lanmenix.stubs.server

class PushDevice(val userId: String, val token: String, val platform: String?, val deviceName: String?, val appVersion: String?, val at: String)

class PushDevices { val devices = mutableListOf<PushDevice>() }

fun Router.notificationRoutes() {
    fun Call.state() = org.feature(PushDevices::class) { PushDevices() }

    // One registration per push token: registering it again replaces the old one.
    post("api/v1/notifications/devices") {
        val token = str("fcm_token") ?: throw Reply(400, "fcm_token is required")
        state().devices.removeAll { it.token == token }
        state().devices += PushDevice(user.id, token, str("platform"), str("device_name"), str("app_version"), now())
        ok()
    }

    // Test control: the registered push devices.
    get("_stub/push-devices") { state().devices.map { obj("user_id" to it.userId, "fcm_token" to it.token, "platform" to it.platform) } }
}
