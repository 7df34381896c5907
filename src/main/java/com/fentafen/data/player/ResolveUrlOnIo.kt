package com.fentafen.data.player

import android.util.Log
import com.fentafen.domain.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import kotlinx.coroutines.flow.first

/**
 * Resolves a URL on the IO dispatcher. A downloaded track is tried locally first
 * (refreshing its metadata when the local path is missing); otherwise the repository
 * resolves the stream in parallel within the given budget.
 */
internal suspend fun MusicPlayerManager.resolveUrlOnIo(track: Track, budget: Long): String = withContext(Dispatchers.IO) {
    // Flagged as downloaded but without a path: the stored copy may be newer, so it is reread for
    // at most 3 seconds. A timeout or failure yields null and falls through to the network.
    val localTrack = if (track.isDownloaded && track.localFilePath.isNullOrBlank()) {
        try {
            withTimeoutOrNull(3_000L) { musicRepository.getTrack(track.id).first() }
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("MusicPlayerManager", "Unable to refresh offline metadata for ${track.id}", error)
            null
        }
    } else {
        track
    }
    if (localTrack?.isDownloaded == true && !localTrack.localFilePath.isNullOrBlank()) {
        val local = try {
            musicRepository.getStreamingUrl(localTrack)
        } catch (error: CancellationException) {
            throw error
        } catch (error: Exception) {
            Log.w("MusicPlayerManager", "Offline source resolution failed for ${track.id}", error)
            ""
        }
        // A blank local result is not returned; the parallel network resolve runs instead.
        if (local.isNotBlank()) return@withContext local
    }
    try {
        // An unplayable URL becomes an empty string, so callers only ever get a playable URL or
        // "".
        musicRepository.getStreamingUrlParallel(track, budget).takeIf(::isPlayableUrl) ?: ""
    } catch (error: CancellationException) {
        throw error
    } catch (error: Exception) {
        Log.w("MusicPlayerManager", "Parallel stream resolution failed for ${track.id}", error)
        ""
    }
}
