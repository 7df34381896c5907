/*
 * Fetches one mood shelf's tracks, rotating its query and putting tracks not seen last time first.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal suspend fun fetchMoodShelfTracks(
        spec: MoodShelfSpec,
        rotation: Int,
        previousByKey: Map<String, Set<String>>,
        model: HomeViewModel
): Pair<MoodShelfSpec, List<Track>> {
    // floorMod keeps a negative rotation in range: rotation -1 with 3 queries picks index 2.
    val query = spec.queries[Math.floorMod(rotation, spec.queries.size)]
    val searched = runCatching { model.musicRepository.searchTracks(query) }.getOrDefault(emptyList())
    val previous = previousByKey[spec.key].orEmpty()
    // Tracks not shown on this shelf last time come first, then the rest.
    val fresh = searched.filter { it.id !in previous }
    // distinctBy keeps the first copy of each id, so previously shown tracks only fill whatever is
    // left of the 14 slots.
    return spec to (fresh + searched)
            .distinctBy { it.id }
            .take(14)
}
