package com.fentafen.presentation.mood

import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository

/**
 * Any exception from the search becomes an empty list, so callers never see the failure.
 */
internal suspend fun searchTracksOrEmpty(
    musicRepository: MusicRepository,
    query: String
): List<Track> = try {
    musicRepository.searchTracks(query)
} catch (e: Exception) {
    emptyList()
}
