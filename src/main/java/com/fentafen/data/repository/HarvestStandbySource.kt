package com.fentafen.data.repository

import android.util.Log
import com.fentafen.domain.repository.ResolvedAudioSource
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.withTimeoutOrNull

// Within the grace window, keeps the first later source from a different host family
// than the winner as a standby, then cancels the remaining resolver jobs.
internal suspend fun MusicRepositoryImpl.harvestStandbySource(
    adaptiveGrace: Long,
    trackId: String,
    jobs: List<Job>,
    channel: Channel<ResolvedAudioSource>,
    first: ResolvedAudioSource,
    primaryFamily: String
) {
    try {
        if (adaptiveGrace > 0L) {
            // When the window expires this returns null instead of throwing, so a timeout never
            // reaches the rethrow below.
            withTimeoutOrNull(adaptiveGrace) {
                // The loop ends when the channel closes, a standby is found, or the grace window
                // expires.
                for (second in channel) {
                    // A standby needs both a different URL and a different host family from the
                    // winner.
                    if (second.streamUrl != first.streamUrl &&
                        streamHostFamily(second.streamUrl) != primaryFamily
                    ) {
                        rememberStandbySource(trackId, second)
                        break
                    }
                }
            }
        }
    } catch (e: CancellationException) {
        // Rethrown so the generic catch below never swallows cancellation.
        throw e
    } catch (e: Exception) {
        // A failed harvest is only logged, and the caller sees no error.
        Log.d("MusicRepository", "Standby harvest failed for $trackId", e)
    } finally {
        // Runs on every path, including zero grace, timeout and failure.
        jobs.forEach { it.cancel() }
    }
}
