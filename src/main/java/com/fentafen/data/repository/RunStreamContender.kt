/*
 * Runs one contender of a stream race: a candidate that passes repository verification is sent to
 * the shared channel. The shared counter lets the last contender to finish close that channel,
 * which the race receiver reads as no source.
 */
package com.fentafen.data.repository

import android.util.Log
import com.fentafen.data.repository.MusicRepositoryImpl.NamedStreamResolver
import com.fentafen.domain.repository.ResolvedAudioSource
import java.util.concurrent.CancellationException
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.channels.Channel

/** Executes one streaming contender and publishes a verified source, if any. */
internal suspend fun NamedStreamResolver.runStreamContender(
    startTime: Long,
    trackId: String,
    results: Channel<ResolvedAudioSource>,
    remaining: AtomicInteger,
    repository: MusicRepositoryImpl
) {
    try {
        // A null from resolve() skips verification, and verification can also return null, so only
        // verified sources get published.
        val source = resolve()?.let { candidate ->
            repository.verifyResolvedSource(trackId, candidate, false)
        }
        if (source != null) {
            Log.d(
                "MusicRepository",
                "StreamRace contender [$name] for $trackId in ${System.currentTimeMillis() - startTime}ms"
            )
            results.trySend(source)
        }
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the general handler below does not swallow it; the finally
        // block still decrements the counter.
        throw e
    } catch (e: Exception) {
        Log.d("MusicRepository", "Stream resolver [$name] failed for $trackId", e)
    } finally {
        // The last contender to finish closes the channel.
        if (remaining.decrementAndGet() == 0) results.close()
    }
}
