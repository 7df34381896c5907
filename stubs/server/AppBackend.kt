/*
 * Replacement for the app's own backend (the hosts that ApiConfig.candidates() and AccessControlClient
 * name): access registration with a users registry and a ban list, the app config, announcements (one
 * read and the long-poll wait), the lyric timing offsets and the legacy catalog search. Its data files are
 * in stubs/app/; each is read again on every request, so a test can change them while the server runs.
 * The catalog search answers from stubs/catalog.json.
 */
package stubs.server

import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.io.File
import java.time.Instant
import java.util.UUID

class AppBackend(private val dir: File) {
    /** The song catalog beside [dir], which the legacy catalog search answers from. */
    private val catalog = Catalog(File(dir.parentFile, "catalog.json"))

    private class User(val id: String, var username: String, var loginCount: Int)

    /** The users registry, by lower-cased email; it lives as long as the server. */
    private val users = HashMap<String, User>()

    fun register(server: ReplacementServer) = HOSTS.forEach { server.host(it, ::handle) }

    private fun handle(call: Call) = when (call.path) {
        "/api/access/register" -> if (call.method == "POST") register(call) else call.json(405, error("POST only"))
        "/api/app-config" -> call.json(200, JsonParser.parseString(File(dir, "app-config.json").readText()).toString())
        "/api/announcement" -> call.json(200, announcementFor(call.query).toString())
        "/api/announcement/wait" -> waitForAnnouncement(call)
        "/api/lyrics/timing" -> lyricTiming(call)
        "/api/account/deletion-request" -> AccountDeletions.handle(call)
        "/api/catalog/search" -> catalogSearch(call)
        else -> call.json(404, error("no endpoint ${call.path}"))
    }

    /**
     * A banned email gets 403 with the ban's notice fields; anyone else is registered (or counted
     * again) and allowed.
     */
    private fun register(call: Call) {
        val body = runCatching { JsonParser.parseString(call.body).asJsonObject }.getOrNull()
        val email = body?.string("email")?.trim()?.lowercase().orEmpty()
        if (!EMAIL.matches(email)) return call.json(400, error("A valid email is required."))
        val ban = jsonArray("bans.json").map { it.asJsonObject }
            .firstOrNull { it.string("email")?.trim()?.lowercase() == email }
        if (ban != null) {
            return call.json(403, JsonObject().apply {
                addProperty("banned", true)
                addProperty("message", ban.string("message") ?: "You have been banned from using this app.")
                addProperty("email", email)
                addProperty("bannedAt", ban.string("bannedAt").orEmpty())
                addProperty("supportUrl", ban.string("supportUrl").orEmpty())
            }.toString())
        }
        val answer = synchronized(users) {
            val user = users.getOrPut(email) { User(UUID.randomUUID().toString(), "", 0) }
            user.loginCount++
            body?.string("username")?.trim()?.takeIf { it.isNotEmpty() }?.let { user.username = it }
            JsonObject().apply {
                addProperty("allowed", true)
                addProperty("userId", user.id)
                addProperty("loginCount", user.loginCount)
                addProperty("isReturning", user.loginCount > 1)
            }
        }
        call.json(200, answer.toString())
    }

    /**
     * The first active, unexpired announcement whose audience (a list of emails or user ids, empty
     * for everyone) takes in this user, without the audience; or an inactive answer.
     */
    private fun announcementFor(query: Map<String, String>): JsonObject {
        val who = setOf(query["email"].orEmpty().trim().lowercase(), query["userId"].orEmpty().trim())
            .filter { it.isNotEmpty() }
        val now = Instant.now()
        val chosen = jsonArray("announcements.json").map { it.asJsonObject }.firstOrNull { item ->
            val expires = item.string("announcementExpiresAt").orEmpty()
            val audience = item.getAsJsonArray("audience")?.map { it.asString.trim().lowercase() }.orEmpty()
            item.get("announcementActive")?.asBoolean == true &&
                (expires.isBlank() || Instant.parse(expires).isAfter(now)) &&
                (audience.isEmpty() || who.any { it.lowercase() in audience })
        }
        return chosen?.deepCopy()?.apply { remove("audience") }
            ?: JsonObject().apply { addProperty("announcementActive", false) }
    }

    /** Holds the request until the user's announcement differs from the known `id`, or the timeout (at most 25 s). */
    private fun waitForAnnouncement(call: Call) {
        val known = call.query["id"].orEmpty()
        val deadline = System.currentTimeMillis() + (call.query["timeout"]?.toLongOrNull() ?: 25_000L).coerceIn(0L, 25_000L)
        var current = announcementFor(call.query)
        while (current.string("announcementId").orEmpty() == known && System.currentTimeMillis() < deadline) {
            Thread.sleep(500)
            current = announcementFor(call.query)
        }
        call.json(200, current.toString())
    }

    /**
     * MusicCatalogService's envelope: the catalog songs that `query` finds, each with its artists,
     * album, cover, length and a stream URL; status is false when there is no query to run.
     */
    private fun catalogSearch(call: Call) {
        val query = call.query["query"].orEmpty()
        call.json(200, JsonObject().apply {
            addProperty("status", query.isNotBlank())
            add("results", JsonArray().apply {
                catalog.search(query).forEach { song ->
                    add(JsonObject().apply {
                        addProperty("id", song.id)
                        addProperty("title", song.title)
                        addProperty("artist", catalog.primaryNames(song).joinToString(", "))
                        addProperty("album", catalog.album(song.albumId)?.name.orEmpty())
                        addProperty("image", catalog.imageUrl(song, "500x500"))
                        addProperty("duration", song.durationSec)
                        addProperty("streamUrl", catalog.saavnAudioUrl(song, 160))
                    })
                }
            })
        }.toString())
    }

    /** The offsets map with a revision that changes whenever the map does. */
    private fun lyricTiming(call: Call) {
        val offsets = JsonParser.parseString(File(dir, "lyric-timing.json").readText()).asJsonObject
            .getAsJsonObject("offsets") ?: JsonObject()
        call.json(200, JsonObject().apply {
            addProperty("revision", offsets.toString().hashCode() and Int.MAX_VALUE)
            add("offsets", offsets)
        }.toString())
    }

    private fun jsonArray(name: String): JsonArray =
        File(dir, name).takeIf { it.isFile }?.let { JsonParser.parseString(it.readText()).asJsonArray } ?: JsonArray()

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    private fun error(message: String) = JsonObject().apply { addProperty("error", message) }.toString()

    companion object {
        /** The backend's hosts: AccessControlClient's default, ApiConfig's candidates and CyroCloudConfig's fallbacks. */
        val HOSTS = listOf("api.service.example", "api.streamapp.example", "mirror.streamapp.example")

        private val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
    }
}
