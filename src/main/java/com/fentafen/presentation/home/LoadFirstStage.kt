/*
 * Runs the charts, discovery and quick loads concurrently in the caller's scope.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.loadFirstStage(
    model: HomeViewModel,
    country: CountryInfo,
    trendingQuery: String,
    round: Int,
): Pair<List<Track>, List<Track>> {
    val charts = async { model.loadCharts(country) }
    val discovery = async { model.loadDiscovery(trendingQuery) }
    val quick = async { model.loadQuick(country, round) }
    // Charts come before discovery in the first list, and the quick tracks form the second.
    return charts.await() + discovery.await() to quick.await()
}
