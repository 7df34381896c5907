package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

/**
 * What Discover shows: the four shelves, the selected filter id (one of [EXPLORE_FILTERS]) and the
 * load flags. isLoading is the first load only; later forced loads show as isRefreshing.
 */
data class ExploreState(
    val isLoading: Boolean = false,
    val isRefreshing: Boolean = false,
    val errorMessage: String? = null,
    val selectedFilter: String = "ALL",
    val spotlightTracks: List<Track> = emptyList(),
    val newReleases: List<Track> = emptyList(),
    val charts: List<Track> = emptyList(),
    val viralRadar: List<Track> = emptyList(),
)
