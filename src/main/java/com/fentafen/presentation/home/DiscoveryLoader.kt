/*
 * Loads tracks by handing the one trending query to model.searchQueries as a list.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

class DiscoveryLoader(
    private val model: HomeViewModel,
    private val trendingQuery: String,
) {
    suspend fun load(): List<Track> = model.searchQueries(listOf(trendingQuery))
}
