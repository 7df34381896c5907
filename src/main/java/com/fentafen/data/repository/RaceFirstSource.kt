package com.fentafen.data.repository

import com.fentafen.domain.repository.ResolvedAudioSource
import kotlinx.coroutines.channels.Channel

/**
 * Waits for the first usable source from a race. Closing the channel is the terminal
 * signal emitted after every contender has completed.
 */
internal suspend fun Channel<ResolvedAudioSource>.raceFirstSource(): ResolvedAudioSource? {
    // Returns null only once the channel is closed with no source sent, meaning every contender
    // failed.
    return receiveCatching().getOrNull()
}
