package com.fentafen.data.player

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

/**
 * Resolves one queue index, returning early if its coroutine is already cancelled. Cancellation is
 * rethrown so the job ends normally, while any other failure from ensureQueueItemResolved is
 * logged and swallowed.
 */
internal class PrefetchJobLambda(
    val manager: MusicPlayerManager,
    val idx: Int,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        if (!currentCoroutineContext().isActive) {
            return
        }
        try {
            manager.ensureQueueItemResolved(idx)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Log.w("MusicPlayerManager", "Unable to pre-resolve queue index $idx", e)
        }
    }
}
