/*
 * Click handler that plays a whole album by passing albumTracks to onTrackListClick, starting at
 * index 0.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

internal class AlbumPlayClick(
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val albumTracks: List<Track>
) : () -> Unit {
    override fun invoke() {
        onTrackListClick(
            albumTracks,
            0
        )
    }
}
