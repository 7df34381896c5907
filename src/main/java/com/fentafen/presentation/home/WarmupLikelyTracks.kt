/*
 * Warms up every candidate track concurrently, one async child per track in the receiver scope,
 * returning only once all finish.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.warmupLikelyTracks(
    candidates: List<Track>,
    model: HomeViewModel
) {
    candidates
        .map { track ->
            async {
                warmupTrack(model, track)
            }
        }
        .awaitAll()
}
