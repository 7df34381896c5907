/*
 * Handles a network failure of a join request: when still current, the state shows the error
 * prefixed with "Cannot connect:", while onComplete receives the unprefixed message.
 */
package com.fentafen.data.party

import com.fentafen.data.party.ListeningPartyManager._partyState
import com.fentafen.data.party.ListeningPartyManager.isCurrentOperation
import java.io.IOException

internal suspend fun reportJoinFailure(generation: Long, e: IOException, onComplete: (Boolean, String?) -> Unit) {
    if (!isCurrentOperation(generation)) return
    _partyState.value = _partyState.value.copy(status = PartyConnectionStatus.ERROR, errorMessage = "Cannot connect: ${e.message}")
    onComplete(false, e.message)
}
