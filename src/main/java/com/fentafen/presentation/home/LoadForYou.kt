/*
 * Searches with at most the first three recommendation queries, or fewer if fewer exist.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

suspend fun loadForYou(
    model: HomeViewModel,
    recommendationQueries: List<String>,
): List<Track> = model.searchQueries(recommendationQueries.take(3))
