/*
 * Binds a track list and index into a no-argument click handler that forwards both to the
 * callback.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class TrackListClick(
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val tracks: List<Track>,
    private val index: Int
) : () -> Unit {
    override fun invoke(): Unit = onTrackListClick(tracks, index)
}
