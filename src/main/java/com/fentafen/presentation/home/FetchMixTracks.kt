/*
 * Searches tracks for an artist mix and returns at most 20 tracks with distinct ids.
 */
package com.fentafen.presentation.home

import com.fentafen.domain.model.Track

internal suspend fun fetchMixTracks(index: Int, artist: String, model: HomeViewModel): List<Track> {
        // Indexes 0 and 1 have their own wording; any other index, negatives included, uses "best
        // tracks".
        val query = when (index) {
            0 -> "$artist hits"
            1 -> "$artist songs mix"
            else -> "$artist best tracks"
        }
        return try {
            model.musicRepository.searchTracks(query)
                    .distinctBy { it.id }
                    .take(20)
        } catch (e: Exception) {
            // A failed search gives an empty mix instead of failing the caller.
            emptyList()
        }
    }
