/*
 * Wraps a suspending call that makes the manager resolve the queue item at the stored index.
 */
package com.fentafen.data.player

import kotlinx.coroutines.CoroutineScope

class QueuedItemResolver(
    private val manager: MusicPlayerManager,
    private val queuedIndex: Int,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        manager.ensureQueueItemResolved(queuedIndex)
    }
}
