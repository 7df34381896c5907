/*
 * Fetches a query's next result page, passes its tracks through accept, and returns the nullable
 * second value unchanged.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal suspend fun searchSeeAllNextPage(
        query: String,
        model: HomeViewModel,
        accept: (List<Track>) -> List<Track>
): Pair<List<Track>, String?> {
    val result = model.musicRepository.searchTracksNextPage(query)
    return accept(result.first) to result.second
}
