/*
 * Stateless helpers that turn failure counts, HTTP statuses, generations and buffer positions into
 * retry delays or yes/no checks.
 */
package com.fentafen.data.player

import androidx.media3.common.C

/**
 * Doubles from 2 s per failure: 1 gives 2000, 3 gives 8000, and 5 or more is capped at 30000; zero
 * or negative counts give 2000.
 */
internal fun playbackRecoveryDelayMs(failures: Int): Long =
    (2_000L shl (failures - 1).coerceIn(0, 4)).coerceAtMost(30_000L)

internal fun httpStreamRetryDelayMs(status: Int, errorCount: Int): Long? = when {
    // These statuses, or more than six errors, give C.TIME_UNSET even when the status would
    // otherwise be retried.
    status in setOf(403, 404, 410, 416) || errorCount > 6 -> C.TIME_UNSET
    // Errors 1 gives 500, 3 gives 2000, and 5 or more is capped at 5000 ms; unlisted statuses give
    // null.
    status == 408 || status == 429 || status in 500..599 ->
        (500L shl (errorCount - 1).coerceIn(0, 4)).coerceAtMost(5_000L)
    else -> null
}

/**
 * A null request media id never matches.
 */
internal fun isCurrentNotificationUpdate(
    requestGeneration: Long,
    currentGeneration: Long,
    requestMediaId: String?,
    currentMediaId: String?,
): Boolean =
    requestGeneration == currentGeneration &&
        requestMediaId != null &&
        requestMediaId == currentMediaId

/**
 * Position 10000, buffered 20000 and duration 20000 passes only through the full-buffer case.
 */
internal fun hasComfortablePlaybackBuffer(
    positionMs: Long,
    bufferedMs: Long,
    durationMs: Long,
): Boolean = bufferedMs - positionMs >= 15_000L || (durationMs > 0L && bufferedMs >= durationMs)
