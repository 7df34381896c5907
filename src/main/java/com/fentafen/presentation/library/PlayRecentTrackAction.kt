package com.fentafen.presentation.library

import com.fentafen.domain.model.Track

internal class PlayRecentTrackAction(
    private val recentList: List<Track>,
    private val index: Int,
    private val onTrackListClick: (List<Track>, Int) -> Unit
) : () -> Unit {
    override fun invoke() {
        // The row's own position in recentList, so a song listed twice starts where it was tapped.
        onTrackListClick(recentList, index)
    }
}
