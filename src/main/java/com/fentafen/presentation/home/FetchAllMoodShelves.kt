/*
 * Starts one concurrent fetch for each mood shelf spec and waits for all of them together.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.fetchAllMoodShelves(
        rotation: Int,
        previousByKey: Map<String, Set<String>>,
        model: HomeViewModel
): List<Pair<MoodShelfSpec, List<Track>>> {
    // awaitAll keeps the order of the input list, so each result lines up with its entry in
    // MOOD_SHELF_SPECS.
    return MOOD_SHELF_SPECS.map { spec ->
        async { fetchMoodShelfTracks(spec, rotation, previousByKey, model) }
    }.awaitAll()
}
