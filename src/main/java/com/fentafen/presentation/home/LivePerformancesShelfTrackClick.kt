/*
 * Binds one track to a click callback as a no-argument handler that reports it.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class LivePerformancesShelfTrackClick(
    private val onTrackClick: (Track) -> Unit,
    private val track: Track,
) : (() -> Unit) {
    override fun invoke() {
        onTrackClick(track)
    }
}
