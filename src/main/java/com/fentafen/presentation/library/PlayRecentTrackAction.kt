package com.fentafen.presentation.library

import com.fentafen.domain.model.Track

private class PlayRecentTrackAction(
    private val recentList: List<Track>,
    private val track: Track,
    private val onTrackListClick: (List<Track>, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        // A track missing from the list gives -1, which is clamped so playback starts at the first
        // track.
        val index = recentList.indexOf(track).coerceAtLeast(0)
        onTrackListClick(recentList, index)
    }
}
