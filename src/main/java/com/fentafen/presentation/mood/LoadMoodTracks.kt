/*
 * Searches every folder query concurrently in the caller's scope, then concatenates results in
 * query order.
 */
package com.fentafen.presentation.mood

import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll

internal suspend fun CoroutineScope.loadMoodTracks(
    folder: MoodFolder,
    musicRepository: MusicRepository
): List<Track> = folder.queries
    .map { query ->
        async {
            // A failing search contributes an empty list, so other queries' tracks still load.
            searchTracksOrEmpty(
                musicRepository = musicRepository,
                query = query
            )
        }
    }
    .awaitAll()
    .flatten()
