/*
 * Writes each emitted track list unchanged into the tracks MutableState, so readers of that state
 * recompose with the newest list.
 */
package com.fentafen.presentation.playlist

import androidx.compose.runtime.MutableState
import kotlinx.coroutines.flow.FlowCollector

internal class PlaylistDetailTracksCollector(private val tracks: MutableState<List<com.fentafen.domain.model.Track>>) : FlowCollector<List<com.fentafen.domain.model.Track>> {
    override suspend fun emit(value: List<com.fentafen.domain.model.Track>) {
        tracks.value = value
}
}
