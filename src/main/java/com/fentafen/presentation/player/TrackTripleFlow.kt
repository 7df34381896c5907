/*
 * A cold flow that collects the playback source again on every collect call, through
 * TrackTripleCollector, yielding track triples or null.
 */
package com.fentafen.presentation.player

import com.fentafen.data.player.PlaybackState

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class TrackTripleFlow(
    private val source: Flow<PlaybackState>
) : Flow<Triple<String, String, String>?> {
    override suspend fun collect(collector: FlowCollector<Triple<String, String, String>?>) {
        source.collect(TrackTripleCollector(collector))
    }
}
