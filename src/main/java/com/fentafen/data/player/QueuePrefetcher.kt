/*
 * Calls the manager's prefetch around the stored start index, with the fixed value 3, from a
 * suspending call.
 */
package com.fentafen.data.player

import kotlinx.coroutines.CoroutineScope

class QueuePrefetcher(
    private val manager: MusicPlayerManager,
    private val safeStartIndex: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        manager.prefetchAround(safeStartIndex, 3)
    }
}
