package com.fentafen.data.repository

import android.util.Log

import com.fentafen.domain.model.LyricLine

import java.util.concurrent.CancellationException

/**
 * Tries to fetch lyrics directly from the same source the track came from:
 * - Saavn tracks → Saavn's own lyrics endpoint
 * Returns null if the same-source fetch fails; cancellation is rethrown.
 */
suspend fun MusicRepositoryImpl.fetchSameSourceLyrics(effectiveSourceId: String): List<LyricLine>? {
    return try {
        // Saavn track — try Saavn's own lyrics endpoint
        fetchSaavnLyricsById(effectiveSourceId)
    } catch (e: CancellationException) {
        // Rethrown so coroutine cancellation still propagates; the generic catch below would
        // otherwise swallow it and return null.
        throw e
    } catch (e: Exception) {
        // Any other failure is logged at debug level and reported as null, not thrown.
        Log.d("MusicRepository", "Same-source Saavn lyrics unavailable", e)
        null
    }
}
