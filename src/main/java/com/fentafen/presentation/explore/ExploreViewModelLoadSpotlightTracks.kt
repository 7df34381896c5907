/*
 * Searches by taste first, and falls back to the spotlight term.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

internal suspend fun ExploreViewModel.loadSpotlightTracks(chosenTaste: String?, chosenSpotlight: String): List<Track> {
    val tasteTracks = chosenTaste?.let { musicRepository.searchTracks(it) } ?: emptyList()
    // A null taste, or a taste search with no hits, triggers a second search for chosenSpotlight.
    return if (tasteTracks.isNotEmpty()) tasteTracks else musicRepository.searchTracks(chosenSpotlight)
}
