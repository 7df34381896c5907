/*
 * Click handler for the play icon that passes visibleTracks and index to onTrackListClick when
 * invoked.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

internal class TrackActionClick(
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val visibleTracks: List<Track>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onTrackListClick(visibleTracks, index)
    }
}
