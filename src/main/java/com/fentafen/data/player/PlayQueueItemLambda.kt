/*
 * Suspend function of a coroutine scope that returns at once, doing nothing.
 */
package com.fentafen.data.player

import kotlinx.coroutines.CoroutineScope

internal class PlayQueueItemLambda : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Nothing to do.
    }
}
