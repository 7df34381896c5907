/*
 * Loads a country's charts through remoteOrDefault, with an empty-list default.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

internal suspend fun ExploreViewModel.loadChartsOrEmpty(country: String): List<Track> =
    remoteOrDefault("charts", emptyList()) { loadTrendingCharts(country) }
