/*
 * Resolves the URL for the stored start track through the manager and returns its nullable result
 * unchanged.
 */
package com.fentafen.data.player

import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope

class StartTrackUrlResolver(
    private val manager: MusicPlayerManager,
    private val startTrack: Track,
) {
    suspend operator fun invoke(scope: CoroutineScope): String? = manager.resolveUrl(startTrack)
}
