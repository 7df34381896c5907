package com.fentafen.data.party

import android.util.Log
import com.fentafen.data.player.MusicPlayerManager
import com.fentafen.data.remote.readTextLimited
import com.google.gson.Gson
import com.google.gson.JsonObject
import java.io.IOException
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicLong
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlin.math.abs
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import okhttp3.Call
import okhttp3.Callback
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.Response

/**
 * One listening party at a time: the host pushes its playback to the party server, a guest polls
 * it and follows through the player. Every create/join/leave starts a new operation generation, so
 * replies to an older one are dropped.
 */
object ListeningPartyManager {
    internal val JSON_MEDIA_TYPE = "application/json; charset=utf-8".toMediaType()

    internal val gson = Gson()

    /** State changes and completion callbacks run on the main thread. */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    internal val _partyState = MutableStateFlow(ListeningPartyState())
    val partyState: StateFlow<ListeningPartyState> = _partyState.asStateFlow()

    /** Only a 64-character secret from the create reply is kept here; null while not hosting. */
    @Volatile
    internal var activeHostSecret: String? = null

    private lateinit var client: OkHttpClient
    /**
     * Every create, join and leave increments this. Callbacks compare the value they captured to
     * learn whether they are still current.
     */
    private val operationGeneration = AtomicLong(0L)
    /**
     * Read and written only under synchronized(this), together with the generation.
     */
    private var activeCall: Call? = null
    private var hostSyncJob: Job? = null
    private var guestSyncJob: Job? = null

    /**
     * Must run before any party call; client is lateinit and throws if it is read uninitialised.
     */
    fun init(okHttpClient: OkHttpClient) {
        client = okHttpClient
    }

    /** The party server; share links point at its /party/<code> page. */
    internal fun partyBaseUrl(): String = "https://party.example"

    /** Opens a room with this device as host; onComplete gets the room code or the error. */
    fun createParty(playerManager: MusicPlayerManager, onComplete: (Boolean, String?) -> Unit) {
        // beginOperation comes first, so the old request and loops stop before the new state
        // shows.
        val generation = beginOperation()
        _partyState.value = ListeningPartyState(status = PartyConnectionStatus.CONNECTING, isHost = true)
        val request = Request.Builder()
            .url("${partyBaseUrl()}/api/party/create")
            .post("{}".toRequestBody(JSON_MEDIA_TYPE))
            .build()
        enqueue(generation, request, CreatePartyCallback(generation, playerManager, onComplete))
    }

    /** Joins the room of [code] (trimmed, upper-cased); onComplete gets the code or the error. */
    fun joinParty(code: String, playerManager: MusicPlayerManager, onComplete: (Boolean, String?) -> Unit) {
        val generation = beginOperation()
        // Locale.ROOT keeps upper-casing independent of the device language. For example, " abc12
        // " becomes "ABC12".
        val cleanCode = code.trim().uppercase(Locale.ROOT)
        _partyState.value = ListeningPartyState(status = PartyConnectionStatus.CONNECTING, roomCode = cleanCode)
        val body = JsonObject().apply { addProperty("roomCode", cleanCode) }
        val request = Request.Builder()
            .url("${partyBaseUrl()}/api/party/join")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        enqueue(generation, request, JoinPartyCallback(generation, cleanCode, playerManager, onComplete))
    }

    /** Stops syncing and tells the server; a host leaving closes the room for everyone. */
    fun leaveParty() {
        // The new generation makes any create or join reply still in flight be ignored.
        beginOperation()
        val state = _partyState.value
        // The secret is read before it is cleared, because the leave body below still needs it.
        val secret = activeHostSecret
        activeHostSecret = null
        _partyState.value = ListeningPartyState()
        // The server is told nothing unless a room was live; a join still connecting just stops
        // locally.
        val roomCode = state.roomCode ?: return
        if (state.status != PartyConnectionStatus.CONNECTED) return
        val body = JsonObject().apply {
            addProperty("roomCode", roomCode)
            // Only a host that still holds its secret closes the room; anyone else just leaves.
            if (state.isHost && secret != null) addProperty("hostSecret", secret)
        }
        val request = Request.Builder()
            .url("${partyBaseUrl()}/api/party/leave")
            .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
            .build()
        // This call is never made activeCall, so a following create or join does not cancel it.
        client.newCall(request).enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                Log.w("ListeningPartyManager", "Leave request failed: ${e.message}")
            }
            // The body is not needed; closing the response releases the connection.
            override fun onResponse(call: Call, response: Response) = response.close()
        })
    }

    internal fun isCurrentOperation(generation: Long): Boolean = operationGeneration.get() == generation

    /** Forgets [call] as the operation's request unless a newer one has replaced it. */
    internal fun finishOperation(generation: Long, call: Call) = synchronized(this) {
        // Identity check, so an older call cannot clear the request of a newer operation.
        if (isCurrentOperation(generation) && activeCall === call) activeCall = null
    }

    /** Starts the host loop once the server handed out the room and its secret. */
    internal fun startHostSyncLoop(roomCode: String, playerManager: MusicPlayerManager) {
        // The earlier loop is cancelled so only one loop pushes the host's playback.
        hostSyncJob?.cancel()
        hostSyncJob = scope.launch(Dispatchers.IO) { hostSyncLoop(playerManager, roomCode) }
    }

    /** Polls the room about once a second and follows the host until the room is gone. */
    internal fun startGuestSyncLoop(roomCode: String, playerManager: MusicPlayerManager) {
        guestSyncJob?.cancel()
        guestSyncJob = scope.launch(Dispatchers.IO) {
            while (isActive) {
                // The wait also comes before the first poll, so the first sync arrives about a
                // second after starting.
                delay(1_000L)
                try {
                    val request = Request.Builder().url("${partyBaseUrl()}/api/party/$roomCode").get().build()
                    val party = withCancellableResponse(request) { response ->
                        val text = response.body?.let { readTextLimited(it, 262_144) }
                        // A body that is not JSON counts as no body, so a 404 still ends the party
                        // with the default message.
                        val json = text?.let { runCatching { gson.fromJson(it, JsonObject::class.java) }.getOrNull() }
                        if (response.code == 404) {
                            // The host closed the room (or it expired): the guest is left on its own.
                            val message = json?.get("error")?.asString ?: "The party has ended"
                            withContext(Dispatchers.Main) {
                                _partyState.value = ListeningPartyState(status = PartyConnectionStatus.ERROR, errorMessage = message)
                            }
                            // Null makes the elvis below leave the loop, so polling stops for good
                            // after a 404.
                            return@withCancellableResponse null
                        }
                        // Other HTTP errors are logged below and polling carries on.
                        if (!response.isSuccessful) throw IOException("Party poll failed with HTTP ${response.code}")
                        json?.getAsJsonObject("party") ?: throw IOException("Party poll response was invalid")
                    } ?: return@launch
                    // Player calls and state changes run on the main thread, like the rest of the
                    // manager.
                    withContext(Dispatchers.Main) { syncGuestFromPartyObject(party, playerManager) }
                } catch (e: CancellationException) {
                    // Cancellation is rethrown. Otherwise the catch below would swallow it and the
                    // loop would keep polling.
                    throw e
                } catch (e: Exception) {
                    // Any other failure only skips this round; the next poll comes a second later.
                    Log.w("ListeningPartyManager", "Guest sync loop error: ${e.message}")
                }
            }
        }
    }

    /**
     * Brings the guest's player to the host's track, play state and position (a drift under two
     * seconds is left alone), and takes over the listener count.
     */
    internal fun syncGuestFromPartyObject(party: JsonObject, playerManager: MusicPlayerManager) {
        // A listeners field that is not a primitive is skipped, not failed.
        party.get("listeners")?.takeIf { it.isJsonPrimitive }?.let { updateListenerCount(it.asInt) }
        val track = party.getAsJsonObject("track")?.let { trackFromParty(it) } ?: return
        // A missing isPlaying counts as paused; a missing position counts as 0.
        val isPlaying = party.get("isPlaying")?.asBoolean ?: false
        val positionMs = party.get("positionMs")?.asLong ?: 0L
        val pb = playerManager.playbackState.value
        if (pb.currentTrack?.id != track.id) {
            // The next polls bring the new song to the host's second and play state.
            playerManager.playQueue(listOf(track), 0)
            return
        }
        // No seeking or play-state change while buffering; the next poll tries again.
        if (pb.isBuffering) return
        // For example, with the guest at 10_000 ms, a host at 11_500 is left alone and a host at
        // 12_500 causes a seek.
        if (abs(playerManager.currentPositionMs() - positionMs) > 2_000L) playerManager.seekTo(positionMs)
        if (pb.playWhenReady != isPlaying) {
            if (isPlaying) playerManager.play() else playerManager.pause()
        }
    }

    internal fun updateListenerCount(count: Int) {
        // Keeps every other field of the current state.
        _partyState.value = _partyState.value.copy(listenersCount = count)
    }

    /** The host loop found no secret: hosting can't go on without one. */
    internal fun handleMissingHostSecret() {
        // A guest never shows this error.
        if (!_partyState.value.isHost) return
        _partyState.value = _partyState.value.copy(
            status = PartyConnectionStatus.ERROR,
            errorMessage = "Host credentials are missing. Create a new party."
        )
    }

    /** Runs [request] on the shared client; cancelling the coroutine cancels the call. */
    internal suspend fun <T> withCancellableResponse(request: Request, block: suspend (Response) -> T): T {
        val call = client.newCall(request)
        val response = suspendCancellableCoroutine<Response> { continuation ->
            continuation.invokeOnCancellation { call.cancel() }
            call.enqueue(object : Callback {
                override fun onFailure(call: Call, e: IOException) = continuation.resumeWithException(e)
                override fun onResponse(call: Call, response: Response) {
                    // A reply that arrives after cancellation is closed here, since nothing else
                    // will close it.
                    if (continuation.isActive) continuation.resume(response) else response.close()
                }
            })
        }
        // use closes the response after block, also when block throws.
        return response.use { block(it) }
    }

    /** Supersedes the running operation: its request is cancelled and both sync loops stop. */
    private fun beginOperation(): Long = synchronized(this) {
        // The cancelled call's callback still runs. By then the generation has moved on, so its
        // reply is dropped.
        activeCall?.cancel()
        activeCall = null
        hostSyncJob?.cancel()
        guestSyncJob?.cancel()
        // Returns the new generation; the first operation gets 1.
        operationGeneration.incrementAndGet()
    }

    /**
     * Takes the same lock as beginOperation, so a request can't become activeCall for a generation
     * superseded in the meantime.
     */
    private fun enqueue(generation: Long, request: Request, callback: Callback) = synchronized(this) {
        val call = client.newCall(request)
        // A superseded operation still sends its request, but it never becomes activeCall.
        if (isCurrentOperation(generation)) activeCall = call
        call.enqueue(callback)
    }
}

/** Saves the host secret, shows the live room and starts pushing the host's playback. */
internal suspend fun createPartyAfterCredentials(
    generation: Long,
    hostSecret: String,
    roomCode: String,
    playerManager: MusicPlayerManager,
    onComplete: (Boolean, String?) -> Unit
) {
    // Stale create replies stop here, before the secret or the state is touched.
    if (!ListeningPartyManager.isCurrentOperation(generation)) return
    // The secret is set before the state goes CONNECTED, so any leave from then on can close the
    // room.
    ListeningPartyManager.activeHostSecret = hostSecret
    ListeningPartyManager._partyState.value = ListeningPartyState(
        status = PartyConnectionStatus.CONNECTED,
        roomCode = roomCode,
        isHost = true
    )
    ListeningPartyManager.startHostSyncLoop(roomCode, playerManager)
    onComplete(true, roomCode)
}

/** Network failure of a create request; ignored once a newer operation has started. */
internal suspend fun createPartyFailure(generation: Long, e: IOException, onComplete: (Boolean, String?) -> Unit) {
    if (!ListeningPartyManager.isCurrentOperation(generation)) return
    // copy keeps isHost from the CONNECTING state and adds only the error.
    ListeningPartyManager._partyState.value = ListeningPartyManager._partyState.value.copy(
        status = PartyConnectionStatus.ERROR,
        errorMessage = "Cannot connect: ${e.message}"
    )
    onComplete(false, e.message)
}
