/*
 * Binds a click to a track position; the list is read from the state at click time, not creation.
 */
package com.fentafen.presentation.mood

import androidx.compose.runtime.MutableState
import com.fentafen.domain.model.Track

internal class MoodFolderTrackClick(
    private val onTrackListClick: (List<Track>, Int) -> Unit,
    private val index: Int,
    private val tracks: MutableState<List<Track>>
) : () -> Unit {
    override fun invoke() {
        onTrackListClick(tracks.value, index)
    }
}
