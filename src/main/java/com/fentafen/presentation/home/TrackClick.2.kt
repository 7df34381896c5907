package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

/**
 * Binds one track to the action callback, forwarding exactly that track when invoked.
 */
private class TrackClick(
    private val onTrackAction: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke(): Unit = onTrackAction(track)
}
