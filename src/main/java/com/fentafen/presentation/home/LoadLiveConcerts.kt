/*
 * Fetches live concerts using only the first of the country's live queries after rotating them by
 * round.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

suspend fun loadLiveConcerts(
    model: HomeViewModel,
    country: CountryInfo,
    round: Int,
): List<Track> = model.musicRepository.getLiveConcerts(model.rotatedQueries(model.liveQueries(country), round).first())
