/*
 * Callback that sets the shared selected action track to its own track, the same write that
 * SelectActionTrack makes.
 */
package com.fentafen.presentation.library

import androidx.compose.runtime.MutableState
import com.fentafen.domain.model.Track

internal class SelectActionTrackFromMenu(
    private val track: Track,
    private val selectedActionTrack: MutableState<Track?>
) : () -> Unit {
    override fun invoke() {
        selectedActionTrack.value = track
    }
}
