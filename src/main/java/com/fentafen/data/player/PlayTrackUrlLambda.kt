/*
 * Suspend function that returns the URL the manager resolves for the given track, ignoring its
 * scope.
 */
package com.fentafen.data.player

import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope

internal class PlayTrackUrlLambda(
    val manager: MusicPlayerManager,
    val track: Track,
) : suspend (CoroutineScope) -> String {
    override suspend operator fun invoke(scope: CoroutineScope): String = manager.resolveUrl(track)
}
