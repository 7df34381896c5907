/*
 * Suspend function that returns the repository's streaming URL for the given track, ignoring its
 * scope.
 */
package com.fentafen.data.player

import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope

internal class PlayTrackStreamLambda(
    val manager: MusicPlayerManager,
    val track: Track,
) : suspend (CoroutineScope) -> String {
    override suspend operator fun invoke(scope: CoroutineScope): String = manager.musicRepository.getStreamingUrl(track)
}
