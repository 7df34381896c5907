/*
 * Fetches a query's first result page, passes its tracks through accept, and returns the nullable
 * second value unchanged.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal suspend fun searchSeeAllFirstPage(
        query: String,
        model: HomeViewModel,
        accept: (List<Track>) -> List<Track>
): Pair<List<Track>, String?> {
    val result = model.musicRepository.searchTracksPaginated(query)
    return accept(result.first) to result.second
}
