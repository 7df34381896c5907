/*
 * Immutable snapshot of a listening party's connection and membership.
 */
package com.fentafen.data.party

/**
 * Defaults describe an idle state with no room, not hosting, one listener and no error.
 */
data class ListeningPartyState(
    val status: PartyConnectionStatus = PartyConnectionStatus.IDLE,
    val roomCode: String? = null,
    val isHost: Boolean = false,
    val listenersCount: Int = 1,
    val errorMessage: String? = null,
)
