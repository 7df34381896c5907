/*
 * Completes a successful join as a guest: if the attempt is still current, it replaces the whole
 * party state with a connected non-host state, applies the party snapshot to the player, starts
 * the guest sync loop for the room and reports success with the room code.
 */
package com.fentafen.data.party

import com.fentafen.data.party.ListeningPartyManager._partyState
import com.fentafen.data.party.ListeningPartyManager.isCurrentOperation
import com.fentafen.data.party.ListeningPartyManager.startGuestSyncLoop
import com.fentafen.data.party.ListeningPartyManager.syncGuestFromPartyObject
import com.fentafen.data.player.MusicPlayerManager
import com.google.gson.JsonObject

internal suspend fun joinPartySuccess(generation: Long, cleanCode: String, listeners: Int, partyObj: JsonObject?, playerManager: MusicPlayerManager, onComplete: (Boolean, String?) -> Unit) {
    if (!isCurrentOperation(generation)) return
    _partyState.value = ListeningPartyState(
        status = PartyConnectionStatus.CONNECTED,
        roomCode = cleanCode,
        isHost = false,
        listenersCount = listeners
    )
    syncGuestFromPartyObject(partyObj!!, playerManager)
    startGuestSyncLoop(cleanCode, playerManager)
    onComplete(true, cleanCode)
}
