/*
 * Replacement for the listening-party server (the host that ListeningPartyManager.partyBaseUrl names):
 * rooms live in memory for as long as the server runs. A room has a six-digit code and a 64-character
 * host secret; only the secret's holder may push the playback (sync) or close the room (leave).
 */
package stubs.server

import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.security.MessageDigest
import java.security.SecureRandom

class PartyBackend {
    private class Room(val code: String, val hostSecret: String) {
        var track: JsonObject? = null
        var isPlaying = false
        var positionMs = 0L
        var updatedAt = System.currentTimeMillis()
        /** The host plus every guest that joined and has not left. */
        var listeners = 1
    }

    private val rooms = HashMap<String, Room>()
    private val random = SecureRandom()

    fun register(server: ReplacementServer) = server.host(HOST, ::handle)

    private fun handle(call: Call) {
        val body = runCatching { JsonParser.parseString(call.body).asJsonObject }.getOrNull() ?: JsonObject()
        val answer = synchronized(rooms) {
            when {
                call.path == "/api/party/create" && call.method == "POST" -> create()
                call.path == "/api/party/join" && call.method == "POST" -> join(body)
                call.path == "/api/party/sync" && call.method == "POST" -> sync(body)
                call.path == "/api/party/leave" && call.method == "POST" -> leave(body)
                call.path.startsWith("/api/party/") && call.method == "GET" -> poll(call.path.removePrefix("/api/party/"))
                else -> 404 to failure("no endpoint ${call.method} ${call.path}")
            }
        }
        call.json(answer.first, answer.second.toString())
    }

    private fun create(): Pair<Int, JsonObject> {
        var code: String
        do code = "%06d".format(random.nextInt(1_000_000)) while (code in rooms)
        val secret = ByteArray(32).also { random.nextBytes(it) }.joinToString("") { "%02x".format(it) }
        rooms[code] = Room(code, secret)
        return 200 to success().apply {
            addProperty("roomCode", code)
            addProperty("hostSecret", secret)
        }
    }

    private fun join(body: JsonObject): Pair<Int, JsonObject> {
        val room = roomOf(body) ?: return notFound()
        room.listeners++
        return 200 to success().apply {
            addProperty("roomCode", room.code)
            add("party", partyOf(room))
        }
    }

    /** The host's push: 401 without a secret, 403 with a wrong one. */
    private fun sync(body: JsonObject): Pair<Int, JsonObject> {
        val room = roomOf(body) ?: return notFound()
        val secret = body.string("hostSecret") ?: return 401 to failure("Host secret required")
        if (!room.isHost(secret)) return 403 to failure("Invalid host secret")
        room.track = body.getAsJsonObject("track")
        room.isPlaying = body.get("isPlaying")?.asBoolean ?: false
        room.positionMs = body.get("positionMs")?.asLong ?: 0L
        room.updatedAt = System.currentTimeMillis()
        return 200 to success().apply { add("party", partyOf(room)) }
    }

    private fun poll(code: String): Pair<Int, JsonObject> {
        val room = rooms[code.trim().uppercase()] ?: return notFound()
        return 200 to success().apply { add("party", partyOf(room)) }
    }

    /** The host (with its secret) closes the room; a guest just leaves it. */
    private fun leave(body: JsonObject): Pair<Int, JsonObject> {
        val room = roomOf(body) ?: return notFound()
        val secret = body.string("hostSecret")
        if (secret == null) {
            room.listeners = maxOf(1, room.listeners - 1)
        } else {
            if (!room.isHost(secret)) return 403 to failure("Invalid host secret")
            rooms.remove(room.code)
        }
        return 200 to success()
    }

    /** The room as guests see it; while playing, the position runs on from the host's last push. */
    private fun partyOf(room: Room) = JsonObject().apply {
        val elapsed = if (room.isPlaying) System.currentTimeMillis() - room.updatedAt else 0L
        addProperty("roomCode", room.code)
        addProperty("listeners", room.listeners)
        addProperty("isPlaying", room.isPlaying)
        addProperty("positionMs", room.positionMs + elapsed)
        room.track?.let { add("track", it) }
    }

    private fun Room.isHost(secret: String) =
        MessageDigest.isEqual(secret.toByteArray(), hostSecret.toByteArray())

    private fun roomOf(body: JsonObject): Room? = body.string("roomCode")?.trim()?.uppercase()?.let { rooms[it] }

    private fun notFound() = 404 to failure("No party with that code. It may have ended.")

    private fun success() = JsonObject().apply { addProperty("success", true) }

    private fun failure(message: String) = JsonObject().apply {
        addProperty("success", false)
        addProperty("error", message)
    }

    private fun JsonObject.string(key: String): String? = get(key)?.takeIf { it.isJsonPrimitive }?.asString

    companion object {
        /** ListeningPartyManager.partyBaseUrl's host. */
        const val HOST = "party.example"
    }
}
