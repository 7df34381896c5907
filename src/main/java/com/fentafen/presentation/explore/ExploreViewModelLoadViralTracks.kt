/*
 * Returns the repository's search results for chosenViral, with no filtering or fallback.
 */
package com.fentafen.presentation.explore

import com.fentafen.domain.model.Track

internal suspend fun ExploreViewModel.loadViralTracks(chosenViral: String): List<Track> =
    musicRepository.searchTracks(chosenViral)
