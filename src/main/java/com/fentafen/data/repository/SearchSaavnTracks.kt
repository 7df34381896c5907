/*
 * Searches JioSaavn songs with the repository's shared OkHttp client, returning an empty list when
 * the call throws.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.remote.EchoSaavnService
import com.fentafen.data.remote.EchoSaavnSong

/** Optional JioSaavn provider; any failure degrades to no Saavn results. */
internal suspend fun searchSaavnTracks(
    q: String,
    repository: MusicRepositoryImpl
): List<EchoSaavnSong> {
    return try {
        EchoSaavnService.searchSongs(q, repository.okHttpClient)
    } catch (e: Exception) {
        // The repository's cancellation check runs before the failure is logged and replaced.
        repository.rethrowCancellation(e)
        Log.d("MusicRepository", "JioSaavn search provider unavailable", e)
        emptyList()
    }
}
