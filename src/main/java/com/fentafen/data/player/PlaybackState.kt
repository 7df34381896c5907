/*
 * Immutable snapshot of player, queue and mode values; the defaults describe an idle player with
 * an empty queue, queueIndex -1, repeat off and autoplay on.
 */
package com.fentafen.data.player

import androidx.media3.common.Player
import com.fentafen.domain.model.Track

data class PlaybackState(
    val currentTrack: Track? = null,
    val isPlaying: Boolean = false,
    val isBuffering: Boolean = false,
    val playWhenReady: Boolean = false,
    val currentPositionMs: Long = 0L,
    val durationMs: Long = 0L,
    val bufferedPositionMs: Long = 0L,
    val queue: List<Track> = emptyList(),
    val queueIndex: Int = -1,
    val shuffleEnabled: Boolean = false,
    val repeatMode: Int = Player.REPEAT_MODE_OFF,
    val ultraMixEnabled: Boolean = false,
    val autoplayEnabled: Boolean = true,
    val randomnessLevel: Int = 2,
    val queueMessage: String? = null,
    val error: String? = null,
)
