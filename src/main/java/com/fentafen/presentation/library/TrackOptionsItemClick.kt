package com.fentafen.presentation.library

import com.fentafen.domain.model.Track

/**
 * @param onOptionsClick Колбэк, вызываемый с треком.
 * @param track Трек.
 */
internal class TrackOptionsItemClick(
    private val onOptionsClick: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    /**
     * Calls onOptionsClick with the track fixed when this object was built.
     */
    override fun invoke() {
        onOptionsClick(track)
    }
}
