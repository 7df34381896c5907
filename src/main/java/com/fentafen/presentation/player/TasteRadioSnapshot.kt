package com.fentafen.presentation.player

import com.fentafen.domain.model.Track
import com.fentafen.data.player.PlaybackState

import kotlinx.coroutines.flow.first

internal class TasteRadioSnapshot(private val viewModel: PlayerViewModel, private val track: Track) {
    /**
     * Suspends until the playback state moves past the given track, playback starts, or a queue
     * message arrives while not buffering.
     */
    suspend fun snap(): PlaybackState {
        // Waits until another track is current, playback has started, or a queue message arrived while not buffering
        return viewModel.playbackState.first { state ->
            state.currentTrack?.id != track.id || state.isPlaying || (!state.isBuffering && state.queueMessage != null)
        }
    }
}
