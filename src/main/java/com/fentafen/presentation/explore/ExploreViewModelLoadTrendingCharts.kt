/*
 * Hands chart loading straight to the repository's trending songs for a country.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

internal suspend fun ExploreViewModel.loadTrendingCharts(country: String): List<Track> =
    musicRepository.getTrendingSongs(country)
