/*
 * Tears down a disconnected media controller if it is still the manager's active one. Its listener
 * is detached, both references are cleared, position tracking stops and a reconnect is scheduled.
 */
package com.fentafen.data.player

import androidx.media3.session.MediaController
import kotlinx.coroutines.CoroutineScope

class MediaControllerDisconnectHandler(
    private val manager: MusicPlayerManager,
    private val controller: MediaController,
) {
    suspend operator fun invoke(scope: CoroutineScope) {
        // Ignore disconnects from a controller that has already been replaced.
        if (manager.mediaController !== controller) return
        manager.detachPlayerListener(controller)
        manager.mediaController = null
        manager._mediaController.value = null
        manager.stopPositionTracker()
        manager.scheduleControllerReconnect()
    }
}
