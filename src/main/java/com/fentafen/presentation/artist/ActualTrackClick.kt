/*
 * Click handler that starts playback of visibleTracks at actualIndex by passing both to
 * onTrackListClick when invoked.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track

internal class ActualTrackClick(
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val visibleTracks: List<Track>,
    private val actualIndex: Int
) : () -> Unit {
    override fun invoke() {
        onTrackListClick(visibleTracks, actualIndex)
    }
}
