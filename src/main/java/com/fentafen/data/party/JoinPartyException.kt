/*
 * Records a join exception's message, possibly null, as the party error when the attempt is still
 * current, and reports failure with that same message.
 */
package com.fentafen.data.party

import com.fentafen.data.party.ListeningPartyManager._partyState
import com.fentafen.data.party.ListeningPartyManager.isCurrentOperation

internal suspend fun joinPartyException(generation: Long, e: Exception, onComplete: (Boolean, String?) -> Unit) {
    if (!isCurrentOperation(generation)) return
    _partyState.value = _partyState.value.copy(
        status = PartyConnectionStatus.ERROR,
        errorMessage = e.message
    )
    onComplete(false, e.message)
}
