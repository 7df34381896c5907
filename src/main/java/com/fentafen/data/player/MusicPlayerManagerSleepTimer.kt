/*
 * Counts a sleep timer down on the elapsed-realtime clock, updating a seconds label each second
 * and fading volume over the last 30 seconds before pausing.
 */
package com.fentafen.data.player

import android.os.SystemClock
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun MusicPlayerManager.runSleepTimer(deadlineMs: Long, generation: Long) {
    try {
        while (currentCoroutineContext().isActive) {
            val remainingMs = (deadlineMs - SystemClock.elapsedRealtime()).coerceAtLeast(0L)
            if (remainingMs <= 0L) break
            // Rounds up, so 1500 ms shows as 2 seconds and the label never reads 0 while time
            // remains; at 15 seconds left the volume multiplier is 0.5.
            val remainingSeconds = (remainingMs + 999L) / 1000L
            _sleepTimerText.value = formatSleepTimer(remainingSeconds)
            setSleepVolumeMultiplier(
                if (remainingSeconds <= 30L) remainingSeconds / 30f else 1f
            )
            val delayMs = minOf(1_000L, remainingMs)
            delay(delayMs)
        }
        if (currentCoroutineContext().isActive && generation == sleepTimerGeneration) {
            pause()
        }
    } finally {
        // A newer timer bumps the generation, so a stale run that ends or is cancelled leaves the
        // newer timer's label, volume and job alone.
        if (generation == sleepTimerGeneration) {
            _sleepTimerText.value = null
            setSleepVolumeMultiplier(1f)
            sleepTimerJob = null
        }
    }
}
