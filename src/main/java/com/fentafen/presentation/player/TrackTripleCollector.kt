/*
 * Reduces each playback state to an (id, title, artist) triple and forwards it to the wrapped
 * collector.
 */
package com.fentafen.presentation.player

import com.fentafen.data.player.PlaybackState

import kotlinx.coroutines.flow.FlowCollector

internal class TrackTripleCollector(
    private val collector: FlowCollector<Triple<String, String, String>?>
) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) {
        val track = value.currentTrack
        // Emits null when no track is current, so every incoming state yields exactly one
        // emission.
        collector.emit(
            track?.let { Triple(it.id, it.title, it.artist) }
        )
    }
}
