/*
 * No-argument callback that marks its track as the selected action track by writing it into shared
 * state.
 */
package com.fentafen.presentation.library

import androidx.compose.runtime.MutableState
import com.fentafen.domain.model.Track

internal class SelectActionTrack(
    private val track: Track,
    private val selectedActionTrack: MutableState<Track?>
) : () -> Unit {
    override fun invoke() {
        selectedActionTrack.value = track
    }
}
