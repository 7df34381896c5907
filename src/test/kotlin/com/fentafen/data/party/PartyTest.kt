/*
 * Drives ListeningPartyManager against a replacement party server that the ClassRule starts once
 * for the class, with the app's player connected to a PlaybackService bound in-process through
 * Robolectric. The network runs on real threads, so pumpUntil alternates real sleeps with
 * main-looper time until a condition holds. The other member of a room is a set of raw OkHttp
 * calls built by other and json. The tests host a room that a client joins, follow a room the
 * client made until it closes, and lose hosting when the server refuses the secret.
 * ListeningPartyManager is used through its type name, so the After hook leaves any party before
 * the service is destroyed.
 */
package com.fentafen.data.party

import android.content.ComponentName
import android.content.Intent
import android.os.Looper
import androidx.media3.session.MediaSessionService
import com.fentafen.AppDependencies
import com.fentafen.FentaFenApplication
import com.fentafen.data.player.PlaybackService
import com.google.gson.Gson
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.time.Duration
import kotlinx.coroutines.runBlocking
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.ClassRule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController
import stubs.server.ReplacementServerRule

/**
 * Jobs Y1-Y2: ListeningPartyManager as the party dialog calls it, with the app's own player bound to
 * PlaybackService; the other side of the room is a plain HTTP client of the replacement server.
 */
@RunWith(RobolectricTestRunner::class)
class PartyTest {
    /**
     * Getters rather than stored values: each use reads the application's dependencies and the
     * latest party state at that moment.
     */
    private val deps get() = FentaFenApplication.dependencies
    private val manager get() = deps.musicPlayerManager
    private val party get() = ListeningPartyManager.partyState.value
    private lateinit var service: ServiceController<PlaybackService>
    private val client = OkHttpClient()

    @Before
    fun bindService() {
        val app = RuntimeEnvironment.getApplication()
        service = Robolectric.buildService(PlaybackService::class.java).create()
        val binder = service.get().onBind(Intent(MediaSessionService.SERVICE_INTERFACE))
        shadowOf(app).setComponentNameAndServiceForBindService(ComponentName(app, PlaybackService::class.java), binder)
    }

    @After
    fun leave() {
        ListeningPartyManager.leaveParty()
        service.destroy()
    }

    /** Real time for the network, the same time on the main looper's clock, until [done]. */
    private fun pumpUntil(seconds: Double = 15.0, done: () -> Boolean): Boolean {
        // Each of seconds × 50 rounds advances the main looper by 20 ms, checks, then sleeps 20 ms
        // of real time, so 15 s gives 750 rounds. The check after the loop counts a condition met
        // during the final sleep.
        repeat((seconds * 50).toInt()) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return true
            Thread.sleep(20)
        }
        return done()
    }

    /** The other side of the room: [path] on the party host, answered with its status and JSON. */
    private fun other(path: String, body: JsonObject? = null): Pair<Int, JsonObject> {
        // The base comes from the system property named by AppDependencies.OUTSIDE_HOST_BASE, and
        // the party host's name is a path segment under it.
        val url = "${System.getProperty(AppDependencies.OUTSIDE_HOST_BASE)}/party.example/api/party/$path"
        val request = Request.Builder().url(url)
        // With a body the request becomes a POST; without one it stays a GET.
        body?.let { request.post(it.toString().toRequestBody("application/json".toMediaType())) }
        // Every answer, errors included, must be a JSON object; use closes the response after the
        // body is read.
        return client.newCall(request.build()).execute().use { it.code to JsonParser.parseString(it.body!!.string()).asJsonObject }
    }

    /**
     * Nested objects, Booleans and Numbers keep their JSON types; anything else, such as a String,
     * is added as its toString.
     */
    private fun json(vararg fields: Pair<String, Any>) = JsonObject().apply {
        fields.forEach { (key, value) ->
            when (value) {
                is JsonObject -> add(key, value)
                is Boolean -> addProperty(key, value)
                is Number -> addProperty(key, value)
                else -> addProperty(key, value.toString())
            }
        }
    }

    /**
     * Waits for createParty's callback, then returns its message together with the host secret the
     * manager now holds; theAppHostsARoomThatAClientJoins uses that message as the room code.
     */
    private fun create(): Pair<String?, String?> {
        var result: Pair<Boolean, String?>? = null
        ListeningPartyManager.createParty(manager) { ok, message -> result = ok to message }
        assertTrue(pumpUntil { result != null })
        return result!!.second to ListeningPartyManager.activeHostSecret
    }

    /**
     * Blocks until the repository search returns, so tests can use its tracks directly.
     */
    private fun catalog(query: String) = runBlocking { deps.musicRepository.searchTracks(query) }

    @Test
    fun theAppHostsARoomThatAClientJoins() {
        val song = catalog("hindi").first()
        // Repeat one keeps the short catalog song playing.
        manager.cycleRepeatMode()
        manager.cycleRepeatMode()
        manager.playQueue(listOf(song), 0)
        assertTrue(pumpUntil { manager.playbackState.value.isPlaying })
        val code = create().first!!
        // The room code is exactly six digits.
        assertTrue(code.matches(Regex("\\d{6}")))
        assertEquals(PartyConnectionStatus.CONNECTED, party.status)
        assertTrue(party.isHost)

        // A join from the raw client brings the count to 2, which includes the host.
        assertEquals(200, other("join", json("roomCode" to code)).first)
        assertTrue(pumpUntil { party.listenersCount == 2 })
        // The host's song reaches the room without this device's stream.
        val room = other(code).second.getAsJsonObject("party")
        assertEquals(song.id, room.getAsJsonObject("track").get("id").asString)
        // The server's copy of the track carries no streamingUrl.
        assertNull(room.getAsJsonObject("track").get("streamingUrl"))
        assertTrue(room.get("isPlaying").asBoolean)

        ListeningPartyManager.leaveParty()
        // The status is IDLE as soon as leaveParty returns, while the server's 404 is waited for
        // rather than expected at once.
        assertEquals(PartyConnectionStatus.IDLE, party.status)
        assertTrue(pumpUntil { other(code).first == 404 })
    }

    @Test
    fun theAppFollowsAClientsRoomUntilItEnds() {
        var result: Pair<Boolean, String?>? = null
        // A code with no room fails, and the same message is stored as the party's errorMessage.
        ListeningPartyManager.joinParty("NOROOM", manager) { ok, message -> result = ok to message }
        assertTrue(pumpUntil { result != null })
        assertEquals(false to "No party with that code. It may have ended.", result)
        assertEquals(result!!.second, party.errorMessage)

        // Two catalog tracks in the form the party transport uses, turned into JSON objects for
        // the sync bodies.
        val (first, second) = catalog("hindi").take(2).map { Gson().toJsonTree(it.forPartyTransport()).asJsonObject }
        // The raw client creates the room; its answer holds roomCode and hostSecret.
        val room = other("create", JsonObject()).second
        val code = room.get("roomCode").asString
        // Posts the host's play state, position and track with the secret, and returns the party
        // object from the answer.
        val sync = { track: JsonObject, playing: Boolean, positionMs: Long ->
            val body = json("roomCode" to code, "hostSecret" to room.get("hostSecret").asString,
                "isPlaying" to playing, "positionMs" to positionMs, "track" to track)
            other("sync", body).second.getAsJsonObject("party")
        }
        // The room already has a playing track before the app joins.
        sync(first, true, 0L)
        result = null
        // A leading space and lower case still join the room, and the callback reports the code in
        // its original form.
        ListeningPartyManager.joinParty(" ${code.lowercase()}", manager) { ok, message -> result = ok to message }
        assertTrue(pumpUntil { result != null })
        assertEquals(true to code, result)
        assertEquals(2, party.listenersCount)
        // The host's next sync sees 2 listeners, the raw client and the app.
        assertEquals(2, sync(first, true, 0L).get("listeners").asInt)
        val state = { manager.playbackState.value }
        assertTrue(pumpUntil { state().isPlaying && state().currentTrack?.id == first.get("id").asString })

        // The host changes the song, pauses near its end: the guest lands there, paused.
        sync(second, false, 5_000L)
        assertTrue(pumpUntil {
            state().currentTrack?.id == second.get("id").asString && !state().playWhenReady &&
                manager.currentPositionMs() >= 3_000L
        })
        // Resuming at the same position makes the guest play again.
        sync(second, true, 5_000L)
        assertTrue(pumpUntil { state().isPlaying })

        // The host closes the room: the guest is told.
        assertEquals(200, other("leave", json("roomCode" to code, "hostSecret" to room.get("hostSecret").asString)).first)
        // Once the room is closed, the guest reaches ERROR with the same message as for an unknown
        // code and is not the host.
        assertTrue(pumpUntil { party.status == PartyConnectionStatus.ERROR })
        assertEquals("No party with that code. It may have ended.", party.errorMessage)
        assertFalse(party.isHost)
    }

    @Test
    fun aRejectedHostSecretEndsHosting() {
        val (code, secret) = create()
        // The host secret handed out for the room is 64 characters long.
        assertEquals(64, secret!!.length)
        // The server no longer takes this device's secret: its next push is refused and hosting stops.
        ListeningPartyManager.activeHostSecret = secret.reversed()
        assertTrue(pumpUntil { party.status == PartyConnectionStatus.ERROR })
        assertEquals("Host authorization expired. Create a new party.", party.errorMessage)
        // When hosting ends, the stored secret is cleared too.
        assertNull(ListeningPartyManager.activeHostSecret)
        // A sync for the room with no secret at all gets 401 rather than 404.
        assertEquals(401, other("sync", json("roomCode" to code!!)).first)
    }

    companion object {
        @ClassRule
        @JvmField
        val server = ReplacementServerRule()
    }
}
