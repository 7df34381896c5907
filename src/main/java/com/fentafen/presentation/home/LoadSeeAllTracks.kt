/*
 * Builds a see-all list by paging through rotated search queries, passing every page through
 * accept.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal suspend fun loadSeeAllTracks(
        initial: List<Track>,
        accept: (List<Track>) -> List<Track>,
        model: HomeViewModel,
        queries: List<String>
): List<Track> {
    return HomeContentRules.loadSearchPages(
        seed = accept(initial),
        queries = model.rotatedQueries(queries),
        loadFirstPage = { query -> searchSeeAllFirstPage(query, model, accept) },
        loadNextPage = { query -> searchSeeAllNextPage(query, model, accept) },
        onProgress = { progress -> model._categoryState.value = model._categoryState.value.copy(tracks = progress) }
    )
}
