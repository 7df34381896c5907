/*
 * Searches YouTube tracks with the repository's shared OkHttp client; the result pairs the tracks
 * with a nullable string.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.remote.YouTubeInnerTube
import com.fentafen.domain.model.Track

/** Optional YouTube provider; any failure degrades to no YouTube results. */
internal suspend fun searchYouTubeTracks(
    q: String,
    repository: MusicRepositoryImpl
): Pair<List<Track>, String?> {
    return try {
        YouTubeInnerTube.searchTracks(q, repository.okHttpClient)
    } catch (e: Exception) {
        repository.rethrowCancellation(e)
        Log.d("MusicRepository", "YouTube search provider unavailable", e)
        // The fallback keeps the pair shape, with no tracks and a null second value.
        Pair(emptyList(), null)
    }
}
