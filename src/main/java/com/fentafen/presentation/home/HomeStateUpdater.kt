/*
 * Collects each emitted track list into the view model's home state.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track
import kotlinx.coroutines.flow.FlowCollector

class HomeStateUpdater<T>(private val model: HomeViewModel) : FlowCollector<List<Track>> {
    override suspend fun emit(list: List<Track>) {
        val state = model._state
        // Only the first ten tracks are kept, and a missing store leaves recentlyPlayed empty.
        state.value = state.value.copy(recentTracks = list.take(10), recentlyPlayed = model.recentTracksStore?.load() ?: emptyList<Track>())
    }
}
