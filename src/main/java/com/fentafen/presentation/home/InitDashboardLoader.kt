/*
 * Pairs cached home shelves with stored recent tracks; a missing cache gives null, a missing store
 * an empty list.
 */
package com.fentafen.presentation.home

import com.fentafen.data.local.HomeShelvesCache
import com.fentafen.domain.model.Track

class InitDashboardLoader(private val model: HomeViewModel) {
    suspend fun load(): Pair<HomeShelvesCache.CachedShelves?, List<Track>> =
        Pair(
            model.homeShelvesCache?.load(),
            model.recentTracksStore?.load() ?: emptyList(),
        )
}
