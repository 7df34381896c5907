/*
 * Handles the reply to the party-creation request. On a network failure it releases the operation
 * and passes the error to createPartyFailure. On a response it reads a size-limited body, parses
 * it as JSON and, on success, checks for a 64-character host secret before launching
 * createPartyAfterCredentials on the manager's scope. Server-reported errors and any exception
 * while parsing set the shared party state to ERROR and report false to onComplete. Each step
 * checks isCurrentOperation(generation) so a superseded request changes nothing, and
 * finishOperation runs on every path.
 */
package com.fentafen.data.party

import com.fentafen.data.party.ListeningPartyManager._partyState
import com.fentafen.data.party.ListeningPartyManager.finishOperation
import com.fentafen.data.party.ListeningPartyManager.gson
import com.fentafen.data.party.ListeningPartyManager.isCurrentOperation
import com.fentafen.data.party.ListeningPartyManager.scope
import com.fentafen.data.player.MusicPlayerManager
import com.fentafen.data.remote.readTextLimited
import com.google.gson.JsonObject
import java.io.IOException
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.Callback
import okhttp3.Response

class CreatePartyCallback(
    private val generation: Long,
    private val playerManager: MusicPlayerManager,
    private val onComplete: (Boolean, String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // The call is released before the currency check, so even a superseded request frees its
        // operation slot.
        finishOperation(generation, call)
        if (!isCurrentOperation(generation)) return
        // Error handling runs in a coroutine on the manager's scope rather than on OkHttp's
        // callback thread.
        scope.launch { createPartyFailure(generation, e, onComplete) }
    }
    override fun onResponse(call: Call, response: Response) {
        // use closes the response on every path, including the early return for a stale
        // generation.
        response.use { response ->
            try {
                // A stale generation skips parsing entirely, but the finally block still runs
                // finishOperation.
                if (!isCurrentOperation(generation)) return@use
                // A missing body and a null result from readTextLimited with the 262_144 limit
                // both become an IOException, which the catch below turns into an ERROR state.
                val text = response.body?.let { readTextLimited(it, 262_144) }
                    ?: throw IOException("Party server returned an empty or oversized response")
                val json = gson.fromJson(text, JsonObject::class.java)
                    ?: throw IOException("Party server returned invalid JSON")
                // A missing or false "success" field falls to the else branch.
                if (json.get("success")?.asBoolean == true) {
                    // If "roomCode" is absent, get returns null and asString throws, so the flow
                    // ends in the catch with an ERROR state.
                    val roomCode = json.get("roomCode").asString
                    // The host secret is only accepted as a 64-character token
                    val hostSecret = json.get("hostSecret")?.asString
                        ?.takeIf { it.length == 64 }
                        ?: throw IllegalStateException("Party server did not return valid host credentials")
                    // For example, a 63-character secret throws before this launch, so credentials
                    // are only used once they pass the length check.
                    scope.launch { createPartyAfterCredentials(generation, hostSecret, roomCode, playerManager, onComplete) }
                } else {
                        val err = json.get("error")?.asString ?: "Failed to create party"
                        scope.launch {
                            // The generation can change between launch and execution, so it is
                            // checked again inside the coroutine.
                            if (!isCurrentOperation(generation)) return@launch
                            _partyState.value = _partyState.value.copy(status = PartyConnectionStatus.ERROR, errorMessage = err)
                            onComplete(false, err)
                        }
                    }
            } catch (e: Exception) {
                // An exception with no message leaves errorMessage null and passes null to
                // onComplete.
                scope.launch {
                    if (!isCurrentOperation(generation)) return@launch
                    _partyState.value = _partyState.value.copy(status = PartyConnectionStatus.ERROR, errorMessage = e.message)
                    onComplete(false, e.message)
                }
            } finally {
                finishOperation(generation, call)
            }
        }
    }
}
