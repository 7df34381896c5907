/*
 * Searches with a single release query for the country, picked by rotating its queries by round.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

suspend fun loadReleases(
    model: HomeViewModel,
    country: CountryInfo,
    round: Int,
): List<Track> = model.searchQueries(model.rotatedQueries(model.releaseQueries(country), round).take(1))
