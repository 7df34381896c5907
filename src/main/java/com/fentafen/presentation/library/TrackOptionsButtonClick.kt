package com.fentafen.presentation.library

import com.fentafen.domain.model.Track

/**
 * @param onOptionsClick Callback invoked with the track.
 * @param track The track.
 */
internal class TrackOptionsButtonClick(
    private val onOptionsClick: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    /**
     * Calls onOptionsClick with the track captured at construction.
     */
    override fun invoke() {
        onOptionsClick(track)
    }
}
