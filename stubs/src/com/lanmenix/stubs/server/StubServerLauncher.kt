// Starts the stand-in server (stubs/) as its own process once per test run, waits until it
// answers, and stops it when the run ends. Named as a listener in the pom's surefire settings.
package com.lanmenix.stubs.server

import org.junit.runner.Description
import org.junit.runner.Result
import org.junit.runner.notification.RunListener
import java.io.File
import java.net.InetSocketAddress
import java.net.Socket

class StubServerLauncher : RunListener() {
    private var process: Process? = null

    override fun testRunStarted(description: Description?) {
        val port = System.getProperty("stub.port", "443").toInt()
        val dir = System.getProperty("stub.dir", "stubs")
        val java = File(System.getProperty("java.home"), "bin/java").path
        val log = File("target/stub-server.log")
        val started = ProcessBuilder(
            java, "-cp", System.getProperty("java.class.path"), "-Dstub.port=$port", "-Dstub.dir=$dir",
            "com.lanmenix.stubs.server.StubServerKt",
        ).redirectErrorStream(true).redirectOutput(log).start()
        process = started
        Runtime.getRuntime().addShutdownHook(Thread { started.destroy() })
        val deadline = System.currentTimeMillis() + 60_000
        while (true) {
            check(started.isAlive) { "stub server exited: ${log.readText()}" }
            val up = runCatching { Socket().use { it.connect(InetSocketAddress("127.0.0.1", port), 500) } }.isSuccess
            if (up) return
            check(System.currentTimeMillis() < deadline) { "stub server did not answer on port $port" }
            Thread.sleep(200)
        }
    }

    override fun testRunFinished(result: Result?) {
        process?.destroy()
        process?.waitFor()
    }
}
