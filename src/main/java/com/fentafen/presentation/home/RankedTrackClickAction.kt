/*
 * A no-argument click callback that hands its one fixed track to onTrackClick.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class RankedTrackClickAction(
    private val onTrackClick: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke() {
        onTrackClick(track)
    }
}
