/*
 * Runs the stored query through the repository's track search and returns the results.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

class DiscoverySearchTracks(private val model: HomeViewModel, private val query: String) {
    suspend fun search(): List<Track> = model.musicRepository.searchTracks(query)
}
