/*
 * Exposes the queue message of every upstream playback state as a flow of nullable strings.
 */
package com.fentafen.data.player

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

class QueueMessageFlow(private val upstream: Flow<PlaybackState>) : Flow<String?> {
    override suspend fun collect(collector: FlowCollector<String?>) {
        upstream.collect(QueueMessageCollector(collector))
    }
}
