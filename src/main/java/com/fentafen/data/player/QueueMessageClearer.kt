package com.fentafen.data.player

import kotlinx.coroutines.delay

// Clears the queue message after a short delay, unless it has been replaced in the meantime.
class QueueMessageClearer(private val manager: MusicPlayerManager) {
    suspend operator fun invoke(message: String?) {
        // A null message means nothing to clear, so no delay is started.
        val snapshot = message ?: return
        delay(4000)
        // Compares against the snapshot so a newer message shown during the wait stays visible.
        if (manager._playbackState.value.queueMessage == snapshot) {
            manager._playbackState.value = manager._playbackState.value.copy(queueMessage = null)
        }
    }
}
