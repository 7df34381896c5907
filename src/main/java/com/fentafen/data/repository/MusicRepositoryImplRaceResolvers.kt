package com.fentafen.data.repository

import android.util.Log
import com.fentafen.domain.repository.ResolvedAudioSource
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeoutOrNull

// Races all resolvers concurrently; the first verified source wins and the rest are cancelled.
internal suspend fun MusicRepositoryImpl.raceResolvers(
    resolvers: List<MusicRepositoryImpl.NamedStreamResolver>,
    timeoutMs: Long,
    trackId: String
): String = coroutineScope {
    // With no resolvers nobody would close the channel, so return early.
    if (resolvers.isEmpty()) return@coroutineScope ""
    // Capacity 1 with trySend keeps only the first verified source; later trySend calls fail and
    // are dropped without suspending the job.
    val channel = Channel<ResolvedAudioSource>(1)
    val active = AtomicInteger(resolvers.size)
    val startedAt = System.currentTimeMillis()
    val jobs = resolvers.map { resolver ->
        launch(Dispatchers.IO) {
            try {
                // Verification runs inside each racing job, so one slow candidate
                // doesn't hold up another resolver's result.
                val gated = resolver.resolve()?.let { verifyResolvedSource(trackId, it, false) }
                if (gated != null) {
                    val elapsed = System.currentTimeMillis() - startedAt
                    Log.d("MusicRepository", "StreamRace winner [${resolver.name}] for $trackId in ${elapsed}ms")
                    channel.trySend(gated)
                }
            } catch (e: Exception) {
                // Cancellation has to propagate, not be logged as a resolver failure, or losing
                // jobs would swallow their cancel.
                rethrowCancellation(e)
                Log.d("MusicRepository", "Stream resolver [${resolver.name}] failed for $trackId", e)
            } finally {
                // The last resolver to finish closes the channel so the receiver stops waiting.
                if (active.decrementAndGet() == 0) channel.close()
            }
        }
    }
    // A timeout and a channel closed with nothing sent both give null, so either way the result is
    // an empty string.
    val winner = withTimeoutOrNull(timeoutMs) { channel.receiveCatching().getOrNull() }
    // Losers are cancelled once a winner arrives or the timeout passes.
    jobs.forEach { it.cancel() }
    winner?.let {
        rememberResolvedSource(trackId, it)
        it.streamUrl
    } ?: ""
}
