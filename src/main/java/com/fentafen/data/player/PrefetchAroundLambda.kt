/*
 * Resolves several queue indices in parallel. It starts one async child per index in the given
 * scope and waits for all of them, returning one Unit per index. A child skips the work if it is
 * already cancelled. It logs other failures instead of failing its siblings, while cancellation
 * still propagates.
 */
package com.fentafen.data.player

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.isActive

internal class PrefetchAroundLambda(
    val indices: List<Int>,
    val manager: MusicPlayerManager,
) : suspend (CoroutineScope) -> List<Unit> {
    override suspend operator fun invoke(scope: CoroutineScope): List<Unit> =
        indices.map { idx ->
            scope.async {
                if (!currentCoroutineContext().isActive) {
                    return@async
                }
                try {
                    manager.ensureQueueItemResolved(idx)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w("MusicPlayerManager", "Unable to pre-resolve queue index $idx", e)
                }
            }
        }.awaitAll()
}
