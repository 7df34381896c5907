/*
 * Saved queue: the track list plus the index of the current track.
 */
package com.fentafen.data.player

import com.fentafen.domain.model.Track

data class PersistedQueueSnapshot(
    val tracks: List<Track>,
    val currentIndex: Int,
)
