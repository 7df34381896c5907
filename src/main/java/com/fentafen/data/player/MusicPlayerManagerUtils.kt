/*
 * Pure helpers for the player: trimming and cleaning a queue before it is persisted, counting
 * stream-recovery attempts, and checking that a playback request still matches the active one.
 */
package com.fentafen.data.player

import com.fentafen.domain.model.Track

internal fun createPersistedQueueSnapshot(
    queue: List<Track>,
    currentIndex: Int,
    maxSize: Int = 50,
): PersistedQueueSnapshot {
    if (queue.isEmpty() || maxSize <= 0) return PersistedQueueSnapshot(emptyList(), -1)

    val safeIndex = currentIndex.coerceIn(0, queue.lastIndex)
    val limit = maxSize.coerceAtMost(queue.size)
    // About a third of the window precedes the current track: queue 100, index 60, max 50 gives
    // preBuffer 16, start 44, saved index 16; near either end start is clamped so the window stays
    // full.
    val preBuffer = limit / 3
    val start = (safeIndex - preBuffer)
        .coerceIn(0, queue.size - limit)
    return PersistedQueueSnapshot(
        tracks = queue.subList(start, start + limit).toList(),
        currentIndex = safeIndex - start,
    )
}

internal fun sanitizeTrackForQueuePersistence(track: Track): Track {
    val contentRef = sequenceOf(track.streamingUrl, track.localFilePath)
        .firstOrNull { it != null && it.startsWith("content://") }
    return if (contentRef != null) {
        track.copy(
            localFilePath = contentRef,
            streamingUrl = contentRef,
            isDownloaded = false,
            streamUrlExpiresAt = null,
        )
    } else {
        track.copy(localFilePath = null, streamingUrl = null, streamUrlExpiresAt = null)
    }
}

internal fun nextStreamRecoveryAttempt(
    lastErrorTrackId: String?,
    currentTrackId: String,
    attemptsStarted: Int,
    maxAttempts: Int = 3,
): Int? {
    if (currentTrackId.isBlank() || maxAttempts <= 0) return null
    // Attempts count only while the error is on the same track; a different track restarts at 1.
    val startedForCurrentTrack = if (lastErrorTrackId == currentTrackId) {
        attemptsStarted.coerceAtLeast(0)
    } else {
        0
    }
    val nextAttempt = startedForCurrentTrack + 1
    return nextAttempt.takeIf { it <= maxAttempts }
}

internal fun isPlaybackRequestCurrent(
    requestGeneration: Long,
    activeGeneration: Long,
    requestMediaId: String?,
    activeMediaId: String?,
): Boolean =
    requestGeneration == activeGeneration &&
        !requestMediaId.isNullOrBlank() &&
        requestMediaId == activeMediaId
