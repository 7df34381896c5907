/*
 * Adapts a downstream collector so that only each playback state's queue message is passed on.
 */
package com.fentafen.data.player

import kotlinx.coroutines.flow.FlowCollector

class QueueMessageCollector(private val downstream: FlowCollector<String?>) : FlowCollector<PlaybackState> {
    override suspend fun emit(value: PlaybackState) = downstream.emit(value.queueMessage)
}
