/*
 * Launches several concurrent track searches built from seed names and returns their result lists
 * in a fixed order.
 */
package com.fentafen.presentation.artist

import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

suspend fun CoroutineScope.queryResults(
    seedNames: List<String>, repository: MusicRepository
): List<List<Track>> {
    // Only the first three names get their own search, so five names yield 3 + 3 = 6 lists.
    val perName = seedNames.take(3).map { name ->
        async { repository.searchTracks("$name songs") }
    }
    // seedNames must be non-empty, because first() throws NoSuchElementException on an empty list.
    val topHits = async { repository.searchTracks("${seedNames.first()} top hits songs") }
    val latest = async { repository.searchTracks("${seedNames.first()} latest songs new release") }
    val allSongs = async { repository.searchTracks("${seedNames.first()} all songs") }
    // Per-name results first, then top hits, all songs and latest releases.
    return perName.map { it.await() } + listOf(topHits.await(), allSongs.await(), latest.await())
}
