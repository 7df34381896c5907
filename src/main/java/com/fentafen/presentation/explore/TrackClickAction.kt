/*
 * Binds a track to a callback so a plain click passes that track along.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

internal class TrackClickAction(
    private val onTrackClick: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        onTrackClick(track)
    }
}
