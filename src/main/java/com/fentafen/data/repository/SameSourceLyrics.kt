package com.fentafen.data.repository

import android.util.Log
import com.fentafen.core.network.NetworkFocusManager
import com.fentafen.data.remote.YouTubeInnerTube
import com.fentafen.data.remote.getYouTubeTimedLyrics
import com.fentafen.domain.model.LyricLine
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun MusicRepositoryImpl.sameSourceLyrics(sameSourceVideoId: String): List<LyricLine>? = try {
    // Polls every 150 ms while background traffic must yield; delay is cancellable, so the loop
    // ends if the caller is cancelled.
    while (NetworkFocusManager.shouldYieldBackgroundNetwork()) {
        delay(150)
    }
    val timedLyrics = YouTubeInnerTube
        .getYouTubeTimedLyrics(sameSourceVideoId, okHttpClient)
    // A single line or all-zero timestamps are treated as untimed and give null.
    timedLyrics?.takeIf { lines ->
        lines.size > 1 && lines.any { it.timestampMs > 0L }
    }
} catch (error: CancellationException) {
    throw error
} catch (error: Exception) {
    Log.d("MusicRepository", "Same-source lyrics unavailable for $sameSourceVideoId", error)
    null
}

/**
 * Tries to fetch lyrics directly from the same source the track came from:
 * - Saavn tracks → Saavn's own lyrics endpoint
 * Returns null if the same-source fetch fails; cancellation is rethrown.
 */
suspend fun MusicRepositoryImpl.fetchSameSourceLyrics(effectiveSourceId: String): List<LyricLine>? {
    return try {
        // Saavn track — try Saavn's own lyrics endpoint
        saavnLyrics(effectiveSourceId)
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
