/*
 * Replacement for what the settings screen reaches: the update file behind the app config's updateUrl
 * (https://streamapp.example/download) and the account-deletion request on the app's own API (AppBackend
 * hands that path to [AccountDeletions]). The update file is built on each request with aapt as a package
 * of the app's id whose version is the config's latestVersion, so it always matches what the check offers.
 */
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.nio.file.Files
import java.util.UUID
import java.util.concurrent.TimeUnit

class SettingsBackend(private val dir: File) {
    fun register(server: ReplacementServer) = server.host(HOST, ::handle)

    private fun handle(call: Call) = when (call.path) {
        "/download" -> updateFile(call)
        else -> call.text(404, "no file ${call.path}")
    }

    private fun updateFile(call: Call) {
        val config = JsonParser.parseString(File(dir, "app-config.json").readText()).asJsonObject
        val version = config.get("latestVersion")?.asString?.trim().orEmpty().ifEmpty { "1.0.0" }
        val work = Files.createTempDirectory("fentafen-update").toFile()
        try {
            val manifest = File(work, "AndroidManifest.xml")
            manifest.writeText(
                """<?xml version="1.0" encoding="utf-8"?>
                |<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="$PACKAGE"
                |    android:versionCode="${versionCode(version)}" android:versionName="$version" />
                |""".trimMargin(),
            )
            val apk = File(work, "update.apk")
            val aapt = ProcessBuilder("aapt", "package", "-f", "-M", manifest.path, "-I", FRAMEWORK, "-F", apk.path)
                .redirectErrorStream(true).start()
            val log = aapt.inputStream.bufferedReader().readText()
            if (!aapt.waitFor(60, TimeUnit.SECONDS) || aapt.exitValue() != 0 || !apk.isFile) {
                return call.text(500, "aapt failed: $log")
            }
            call.bytes(200, apk.readBytes(), "application/vnd.android.package-archive")
        } finally {
            work.deleteRecursively()
        }
    }

    /** "1.2.3" becomes 10203, so a later version always has a higher code. */
    private fun versionCode(version: String): Int =
        (version.split("-")[0].split(".").mapNotNull { it.trim().toIntOrNull() } + listOf(0, 0, 0))
            .take(3).fold(0) { code, part -> code * 100 + part.coerceIn(0, 99) }

    companion object {
        const val HOST = "streamapp.example"
        private const val PACKAGE = "com.fentafen"
        private const val FRAMEWORK = "/usr/share/android-framework-res/framework-res.apk"
    }
}

/** Account-deletion requests received while the server runs, newest last. */
object AccountDeletions {
    class Request(val id: String, val userId: String, val email: String, val reason: String)

    private val received = mutableListOf<Request>()

    val requests: List<Request> get() = synchronized(received) { received.toList() }

    /** POST {userId, email, reason}: either id is enough; the answer carries the request's id. */
    fun handle(call: Call) {
        if (call.method != "POST") return call.json(405, message("error", "POST only"))
        val body = runCatching { JsonParser.parseString(call.body).asJsonObject }.getOrNull()
        val userId = body?.get("userId")?.takeIf { it.isJsonPrimitive }?.asString?.trim().orEmpty()
        val email = body?.get("email")?.takeIf { it.isJsonPrimitive }?.asString?.trim()?.lowercase().orEmpty()
        if (userId.isEmpty() && email.isEmpty()) return call.json(400, message("error", "A user id or email is required."))
        val reason = body?.get("reason")?.takeIf { it.isJsonPrimitive }?.asString.orEmpty()
        val request = Request(UUID.randomUUID().toString(), userId, email, reason)
        synchronized(received) { received += request }
        call.json(200, JsonObject().apply {
            addProperty("requested", true)
            addProperty("requestId", request.id)
        }.toString())
    }

    private fun message(key: String, value: String) = JsonObject().apply { addProperty(key, value) }.toString()
}
