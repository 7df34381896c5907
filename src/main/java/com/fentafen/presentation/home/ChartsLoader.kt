/*
 * Wraps the country's trending-track fetch in model.remoteOrDefault under key "charts", with an
 * empty default.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

class ChartsLoader(private val model: HomeViewModel, private val country: CountryInfo) {
    suspend fun load(): List<Track> = model.remoteOrDefault("charts", emptyList()) {
        ChartsTrackLoader(model, country).load()
    }
}
