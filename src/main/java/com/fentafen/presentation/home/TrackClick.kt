/*
 * Binds one track to a click callback as a reusable no-argument function.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class TrackClick(
    private val onTrackClick: (Track) -> Unit,
    private val track: Track
) : () -> Unit {
    override fun invoke() = onTrackClick(track)
}
