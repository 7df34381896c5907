package com.fentafen.presentation.library

import com.fentafen.domain.model.Track

/**
 * @param onOptionsClick Колбэк, вызываемый с треком.
 * @param track Трек.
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
