package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class TrackClick(
    private val onTrackClick: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    /**
     * Binds the track so the click needs no argument.
     */
    override fun invoke() = onTrackClick(track)
}
