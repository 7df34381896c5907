package com.fentafen.presentation.mood

import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import java.util.concurrent.CancellationException

/**
 * Any exception from the search becomes an empty list, so callers never see the failure;
 * cancellation still stops the caller.
 */
internal suspend fun searchTracksOrEmpty(
    musicRepository: MusicRepository,
    query: String
): List<Track> = try {
    musicRepository.searchTracks(query)
} catch (e: CancellationException) {
    throw e
} catch (e: Exception) {
    emptyList()
}
