/*
 * Sends a clicked track to the list callback with its shelf position when the shelf holds it,
 * otherwise to the single-track callback.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class ShelfTrackClickHandler(
    private val shelf: HomeMoodShelf,
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val onTrackClick: (Track) -> Unit,
) : (Track) -> Unit {
    override fun invoke(track: Track) {
        // Matches by id, so the first match wins. For example, a track at position 2 gives
        // onTrackListClick(tracks, 2).
        val idx = shelf.tracks.indexOfFirst { it.id == track.id }
        if (idx != -1) onTrackListClick(shelf.tracks, idx)
        else onTrackClick(track)
    }
}
