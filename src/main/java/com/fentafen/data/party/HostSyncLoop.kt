/*
 * Every 1.2 seconds, posts the host's current playback position, play state and track to the party
 * sync endpoint, along with the room code and host secret. It then reports the listener count from
 * the response back to ListeningPartyManager. The loop shares activeHostSecret and _partyState
 * with that manager and writes them only on the main dispatcher.
 */
package com.fentafen.data.party

import android.util.Log
import com.fentafen.data.player.MusicPlayerManager
import com.fentafen.data.remote.readTextLimited
import com.google.gson.JsonObject
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.withContext
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

// Pushes the host's playback state to the party server until cancelled, the secret is gone or the server rejects it.
internal suspend fun CoroutineScope.hostSyncLoop(playerManager: MusicPlayerManager, roomCode: String) {
    with(ListeningPartyManager) {
        while (isActive) {
            // Waiting first means the first sync goes out 1.2 s after the loop starts.
            delay(1_200L)
            try {
                val pb = playerManager.playbackState.value
                val secret = activeHostSecret
                // A missing secret ends the loop for good, after the manager handles it.
                if (secret.isNullOrBlank()) {
                    withContext(Dispatchers.Main) { handleMissingHostSecret() }
                    return
                }
                val body = JsonObject().apply {
                    addProperty("roomCode", roomCode)
                    addProperty("hostSecret", secret)
                    addProperty("isPlaying", pb.isPlaying)
                    addProperty("positionMs", pb.currentPositionMs)
                    pb.currentTrack?.let { add("track", gson.toJsonTree(it.forPartyTransport())) }
                }
                val request = Request.Builder()
                    .url("${partyBaseUrl()}/api/party/sync")
                    .post(body.toString().toRequestBody(JSON_MEDIA_TYPE))
                    .build()
                // The block's Boolean decides whether another iteration runs; false ends the loop.
                val keepSyncing = withCancellableResponse(request) { response ->
                    if (response.isSuccessful) {
                        // A missing body or a null read result becomes an IOException, which the
                        // generic catch logs before the next tick.
                        val responseBody = response.body?.let { readTextLimited(it, 262_144) }
                            ?: throw IOException("Party sync response was empty or oversized")
                        val json = gson.fromJson(responseBody, JsonObject::class.java)
                            ?: throw IOException("Party sync response was invalid")
                        // If "party" or "listeners" is absent, the count falls back to 1.
                        val count = json.getAsJsonObject("party")?.get("listeners")?.asInt ?: 1
                        withContext(Dispatchers.Main) { updateListenerCount(count) }
                        true
                    } else if (response.code == 401 || response.code == 403) {
                        withContext(Dispatchers.Main) {
                            activeHostSecret = null
                            _partyState.value = _partyState.value.copy(
                                status = PartyConnectionStatus.ERROR,
                                errorMessage = "Host authorization expired. Create a new party."
                            )
                        }
                        false
                    } else true
                }
                if (!keepSyncing) return
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w("ListeningPartyManager", "Host sync loop error: ${e.message}")
            }
        }
    }
}
