/*
 * Turns each list of stored track entities emitted upstream into a list of domain tracks via
 * toOfflineTrack; upstream is collected only when this flow is collected, and each mapped list
 * goes straight to the downstream collector.
 */
package com.fentafen.data.repository

import com.fentafen.data.local.db.TrackEntity
import com.fentafen.domain.model.Track

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class OfflineTracksFlow(
    private val upstream: Flow<List<TrackEntity>>
) : Flow<List<Track>> {
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        upstream.collect(OfflineTracksMapCollector(collector))
    }
}

private class OfflineTracksMapCollector(
    private val collector: FlowCollector<List<Track>>
) : FlowCollector<List<TrackEntity>> {
    override suspend fun emit(value: List<TrackEntity>) {
        // The list is presized to the entity count, so mapping never regrows it; an empty upstream
        // list emits an empty list.
        val mapped = value.mapTo(ArrayList(value.size)) { it.toOfflineTrack() }
        collector.emit(mapped)
    }
}
