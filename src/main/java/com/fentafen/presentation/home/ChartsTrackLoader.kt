/*
 * Asks the music repository for trending songs by the country's id and returns them unchanged.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

class ChartsTrackLoader(private val model: HomeViewModel, private val country: CountryInfo) {
    suspend fun load(): List<Track> = model.musicRepository.getTrendingSongs(country.id)
}
