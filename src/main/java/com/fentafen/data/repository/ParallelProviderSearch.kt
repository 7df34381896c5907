/*
 * Runs the YouTube and Saavn searches for one query at the same time in the caller's scope and
 * returns both results as a single triple.
 */
package com.fentafen.data.repository

import com.fentafen.data.remote.EchoSaavnSong
import com.fentafen.domain.model.Track
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async

internal class ParallelProviderSearch(
    private val q: String,
    private val impl: MusicRepositoryImpl,
) {
    suspend operator fun invoke(scope: CoroutineScope): Triple<List<Track>, String?, List<EchoSaavnSong>> {
        // Both jobs start before either is awaited, so they overlap. A failure in either job is
        // rethrown from its await.
        val ytDeferred = scope.async {
            searchYouTubeTracks(q, impl)
        }
        val saavnDeferred = scope.async {
            searchSaavnTracks(q, impl)
        }

        val (yt, continuation) = ytDeferred.await()
        val saavn = saavnDeferred.await()
        return Triple(yt, continuation, saavn)
    }
}
