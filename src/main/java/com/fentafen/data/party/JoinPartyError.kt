/*
 * Marks a join attempt as failed with the given message, unless a newer operation replaced it,
 * then reports false to the caller.
 */
package com.fentafen.data.party

import com.fentafen.data.party.ListeningPartyManager._partyState
import com.fentafen.data.party.ListeningPartyManager.isCurrentOperation

internal suspend fun joinPartyError(generation: Long, err: String, onComplete: (Boolean, String?) -> Unit) {
    if (!isCurrentOperation(generation)) return
    _partyState.value = _partyState.value.copy(
        status = PartyConnectionStatus.ERROR,
        errorMessage = err
    )
    onComplete(false, err)
}
