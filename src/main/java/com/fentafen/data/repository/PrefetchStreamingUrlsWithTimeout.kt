/*
 * Resolves streaming URLs in parallel for the startup prefetch candidates, then passes the remote
 * ones to ExoAudioCache.warmHeads. Concurrency is bounded by startupResolvePermits. The
 * startupPrefetchIds set is shared with other prefetches, so a track already being resolved
 * elsewhere is skipped here. The whole run, including warming, is capped at 20 seconds.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.core.network.NetworkFocusManager
import com.fentafen.data.player.ExoAudioCache
import com.fentafen.data.player.startupPrefetchCandidates
import com.fentafen.domain.model.Track
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.withPermit
import kotlinx.coroutines.withTimeoutOrNull

internal suspend fun MusicRepositoryImpl.prefetchStreamingUrlsWithTimeout(
    tracks: List<Track>,
    limit: Int,
) {
    // If 20 seconds pass, withTimeoutOrNull cancels the unfinished work and returns null without
    // throwing, so the caller sees a silent early exit.
    withTimeoutOrNull(20_000L) {
        val candidates = startupPrefetchCandidates(tracks, limit)
        // Errors are caught per track, so a failing track yields null rather than cancelling its
        // sibling resolutions.
        val warmUrls = coroutineScope {
            candidates
                .map { track ->
                    async {
                        startupResolvePermits.withPermit {
                            // Skip tracks that another prefetch is already resolving.
                            if (!startupPrefetchIds.add(track.id)) return@withPermit null
                            try {
                                // The permit stays held while this loop polls every 250 ms. The
                                // wait counts toward the 20-second cap but not toward the
                                // 2.5-second per-track timeout.
                                while (NetworkFocusManager.shouldYieldBackgroundNetwork()) {
                                    delay(250L)
                                }
                                getStreamingUrlParallel(
                                    track = track,
                                    timeoutMillis = 2_500L,
                                ).takeIf(::isRemotePlaybackUrl)
                            } catch (error: Exception) {
                                rethrowCancellation(error)
                                Log.d("MusicRepository", "Unable to prefetch stream for ${track.id}", error)
                                null
                            } finally {
                                // The id is released on success, failure or cancellation, so a
                                // later prefetch can try this track again.
                                startupPrefetchIds.remove(track.id)
                            }
                        }
                    }
                }
                .awaitAll()
                .filterNotNull()
        }

        ExoAudioCache.warmHeads(
            context = context.applicationContext,
            client = okHttpClient,
            urls = warmUrls,
        )
    }
}
