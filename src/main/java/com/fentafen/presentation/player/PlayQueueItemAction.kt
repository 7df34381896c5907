/*
 * Starts the queue at a fixed index, reading the queue from playback state when invoked rather
 * than when constructed.
 */
package com.fentafen.presentation.player

import androidx.compose.runtime.State
import com.fentafen.data.player.PlaybackState

internal class PlayQueueItemAction(
    private val viewModel: PlayerViewModel,
    private val index: Int,
    private val state: State<PlaybackState>,
) : () -> Unit {
    override fun invoke() {
        viewModel.playQueue(playbackStateOf(state).queue, index)
    }
}
