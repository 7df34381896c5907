/*
 * Waits the given delay, clears the pending retry job, then rebinds the media controller.
 */
package com.fentafen.data.player

import kotlinx.coroutines.delay

internal suspend fun MusicPlayerManager.reconnectControllerAfterDelay(delayMs: Long) {
    delay(delayMs)
    controllerRetryJob = null
    bindMediaControllerPersistent()
}
