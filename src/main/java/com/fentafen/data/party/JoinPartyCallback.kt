/*
 * Runs on an OkHttp callback thread for one join request. A reply or failure for a superseded
 * generation is dropped. Otherwise the body is read with a size cap, parsed as JSON and routed by
 * its success flag, and the routed call is launched on the manager's main-thread scope. Every path
 * ends in finishOperation, so the manager stops tracking this call.
 */
package com.fentafen.data.party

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

/**
 * Handles the join-party HTTP reply for one operation generation, like [CreatePartyCallback]: the
 * outcome goes to joinPartySuccess, joinPartyError, joinPartyException or reportJoinFailure on the
 * manager scope.
 */
class JoinPartyCallback(
    private val generation: Long,
    private val cleanCode: String,
    private val playerManager: MusicPlayerManager,
    private val onComplete: (Boolean, String?) -> Unit
) : Callback {
    override fun onFailure(call: Call, e: IOException) {
        // finishOperation runs before the generation check, but it only clears activeCall while
        // this generation is current and still owns the call.
        finishOperation(generation, call)
        if (!isCurrentOperation(generation)) return
        scope.launch { reportJoinFailure(generation, e, onComplete) }
    }
    override fun onResponse(call: Call, response: Response) {
        response.use { response ->
            try {
                // Returning here still runs the finally block, and use still closes the response.
                if (!isCurrentOperation(generation)) return@use
                // A missing body, or a null from readTextLimited, becomes this IOException, which
                // the outer catch reports through joinPartyException.
                val text = response.body?.let { readTextLimited(it, 262_144) }
                    ?: throw IOException("Party server returned an empty or oversized response")
                val json = gson.fromJson(text, JsonObject::class.java)
                    ?: throw IOException("Party server returned invalid JSON")
                // A missing or false success flag falls to the error branch.
                if (json.get("success")?.asBoolean == true) {
                    val partyObj = json.getAsJsonObject("party")
                    // The listener count defaults to 1 when the party object or its field is
                    // absent.
                    val listeners = partyObj?.get("listeners")?.asInt ?: 1
                    // This coroutine runs after the finally block, so its exceptions can't reach
                    // the outer catch.
                    scope.launch {
                        // A reply without its party object ends as an error instead of a crash.
                        try {
                            joinPartySuccess(generation, cleanCode, listeners, partyObj, playerManager, onComplete)
                        } catch (e: Exception) {
                            joinPartyException(generation, e, onComplete)
                        }
                    }
                } else {
                    // The server's own message, e.g. for a wrong or ended code.
                    val err = json.get("error")?.asString ?: "Failed to join party"
                    scope.launch { joinPartyError(generation, err, onComplete) }
                }
            } catch (e: Exception) {
                scope.launch { joinPartyException(generation, e, onComplete) }
            } finally {
                finishOperation(generation, call)
            }
        }
    }
}
