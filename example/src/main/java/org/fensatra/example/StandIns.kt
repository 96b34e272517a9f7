package org.fensatra.example

import android.app.Application
import java.io.File
import java.util.concurrent.TimeUnit

/**
 * Starts the stand-ins a run needs on this machine: the API server (stubs/server) on a free
 * loopback port, the engine built into target/native, and points the SDK at them.
 * Settings for the server are passed on from system properties named `server.<setting>`.
 */
object StandIns {
    private val baseDir = File(System.getProperty("user.dir"))
    val outbox: File = File.createTempFile("outbox", ".txt").apply { deleteOnExit() }

    val port: Int by lazy {
        val command = mutableListOf(File(System.getProperty("java.home"), "bin/java").path, "-Dport=0", "-Doutbox=$outbox")
        System.getProperties().stringPropertyNames().filter { it.startsWith("server.") }
            .forEach { command += "-D${it.removePrefix("server.")}=${System.getProperty(it)}" }
        command += listOf("stubs/server/StandInServer.java")
        val process = ProcessBuilder(command).directory(baseDir).redirectErrorStream(true).start()
        Runtime.getRuntime().addShutdownHook(Thread { process.destroy() })
        val lines = process.inputStream.bufferedReader()
        val first = generateSequence { lines.readLine() }.first { it.startsWith("LISTENING") }
        Thread { lines.forEachLine { println("[server] $it") } }.apply { isDaemon = true }.start()
        first.substringAfter(' ').trim().toInt()
    }

    /**
     * Points the SDK at the server and the engine; call before the SDK runs. With
     * `example.bundledEngine=false` the app has no bundled engine file, so the SDK downloads one.
     */
    fun install(app: Application) {
        System.setProperty("verysdk.baseUrl", "http://127.0.0.1:$port/v1/sdk")
        if (System.getProperty("example.bundledEngine") != "false") {
            app.applicationInfo.nativeLibraryDir = File(baseDir, "target/native").absolutePath
        }
    }

    /** The last e-mail code the server "sent" to [email]. */
    fun latestCode(email: String): String? {
        val deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(5)
        while (System.nanoTime() < deadline) {
            outbox.readLines().lastOrNull { it.startsWith("${email.lowercase()} ") }?.let { return it.substringAfterLast(' ') }
            Thread.sleep(50)
        }
        return null
    }
}
