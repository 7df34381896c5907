/*
 * Merges a freshly emitted track into the manager's playback state, but only while that track id
 * is still the current one. The merged track replaces its queue entry, and the state is
 * republished with a copy of the queue.
 */
package com.fentafen.data.player

import com.fentafen.domain.model.Track
import kotlinx.coroutines.flow.FlowCollector

class ActiveTrackCollector(
    private val manager: MusicPlayerManager,
    private val trackId: String,
) : FlowCollector<Track?> {
    override suspend fun emit(track: Track?) {
        if (track == null) return
        val currentState = manager._playbackState.value
        val currentTrack = currentState.currentTrack ?: return
        if (currentTrack.id != trackId) return

        // A duration of 0 or less keeps the current one, and an existing streaming URL wins over
        // the new one.
        val resolved = track.copy(
            durationMs = track.durationMs.takeIf { it > 0 } ?: currentTrack.durationMs,
            streamingUrl = currentTrack.streamingUrl ?: track.streamingUrl,
            localFilePath = track.localFilePath ?: currentTrack.localFilePath,
            encryptionIv = track.encryptionIv ?: currentTrack.encryptionIv,
        )

        val queueIndex = manager._queue.indexOfFirst { it.id == trackId }
        if (queueIndex >= 0) {
            manager._queue[queueIndex] = resolved
        }

        manager._playbackState.value = currentState.copy(
            currentTrack = resolved,
            queue = manager._queue.toList()
        )
    }
}
