/*
 * Click handler that writes its track into the shared selectedActionTrack state, replacing any
 * earlier track.
 */
package com.fentafen.presentation.search

import androidx.compose.runtime.MutableState
import com.fentafen.domain.model.Track

internal class SearchTrackActionClick(private val track: Track, private val selectedActionTrack: MutableState<Track?>): () -> Unit {
    override fun invoke() {
        selectedActionTrack.value = track
    }
}
