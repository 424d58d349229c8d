// Stand-in for the organisation's server and the network catalog (stubs/): a small HTTPS server on
// in-memory state, run as its own process (StubServerLauncher starts it for the tests and the start
// command). Settings: -Dstub.port (443 by default, as the app's URLs name no port), -Dstub.dir.
package com.lanmenix.stubs.server

import okhttp3.mockwebserver.MockWebServer
import java.io.File
import java.net.InetAddress
import java.security.KeyStore
import java.util.concurrent.CountDownLatch
import javax.net.ssl.KeyManagerFactory
import javax.net.ssl.SSLContext

fun main() {
    val dir = File(System.getProperty("stub.dir", "stubs"))
    val port = System.getProperty("stub.port", "443").toInt()
    val router = Router(Org(File(dir, "seed.json"))).apply {
        coreRoutes()
        e2eeRoutes()
        historyRoutes()
        chatListRoutes()
        invitationRoutes()
        notificationRoutes()
        orgRoutes()
        securityRoutes()
    }
    val password = "stubpass".toCharArray()
    val keys = KeyStore.getInstance("PKCS12").apply { File(dir, "tls/stub-server.p12").inputStream().use { load(it, password) } }
    val tls = SSLContext.getInstance("TLS").apply {
        init(KeyManagerFactory.getInstance("PKIX").apply { init(keys, password) }.keyManagers, null, null)
    }
    val server = MockWebServer()
    server.dispatcher = router
    server.useHttps(tls.socketFactory, false)
    server.start(InetAddress.getByName("127.0.0.1"), port)
    println("stub server: https://127.0.0.1:$port")
    CountDownLatch(1).await()
}
