/*
 * Fetches one track's streaming URL in the background, logging and swallowing any failure other
 * than cancellation.
 */
package com.fentafen.presentation.home

import android.util.Log
import com.fentafen.domain.model.Track
import java.util.concurrent.CancellationException

internal suspend fun warmupTrack(model: HomeViewModel, track: Track): Any? =
        try {
            model.musicRepository.getStreamingUrlParallel(track, 4000L)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.d("HomeViewModel", "Background stream prefetch failed", e)
        }
