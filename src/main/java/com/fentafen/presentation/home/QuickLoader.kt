/*
 * Searches the first two queries that model.rotatedQueries returns for the country's secondary
 * queries and this round.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

class QuickLoader(
    private val model: HomeViewModel,
    private val country: CountryInfo,
    private val round: Int,
) {
    suspend fun load(): List<Track> {
        val queries = model.rotatedQueries(country.secondaryQueries, round)
        return model.searchQueries(queries.take(2))
    }
}
