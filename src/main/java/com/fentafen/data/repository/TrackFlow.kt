/*
 * Turns a flow of track-row lists into a flow of one Track by collecting upstream through a
 * TrackMapCollector keyed on trackId.
 */
package com.fentafen.data.repository

import com.fentafen.data.local.db.TrackEntity
import com.fentafen.domain.model.Track

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrackFlow(
    private val upstream: Flow<List<TrackEntity>>,
    private val trackId: String
) : Flow<Track?> {
    override suspend fun collect(collector: FlowCollector<Track?>) {
        upstream.collect(TrackMapCollector(collector, trackId))
    }

}
