/*
 * Click handler for a whole track row that passes visibleTracks and index to onTrackListClick, the
 * same call the play icon's handler makes.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

internal class TrackRowClick(
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val visibleTracks: List<Track>,
    private val index: Int
) : () -> Unit {
    override fun invoke() {
        onTrackListClick(
            visibleTracks,
            index
        )
    }
}
