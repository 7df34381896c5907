/*
 * Zero-argument callback that calls onTrackClick with the track captured when it was built.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal class TrackClickAction(
    private val onTrackClick: (Track) -> Unit,
    private val track: Track,
) : () -> Unit {
    override fun invoke() = onTrackClick(track)
}
