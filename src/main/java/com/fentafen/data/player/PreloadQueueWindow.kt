/*
 * Brings the media controller's items after the current track in line with the upcoming queue
 * indexes, one slot per entry in `upcoming`. Each step waits on `ensureQueueItemResolved`, checks
 * `_playbackState` again, reads `_queue`, and then edits the `mediaController` playlist. It also
 * sets `hasPrefetchedNextForCurrentTrack` and schedules a standby warmup tied to the current
 * `playGeneration`.
 */
package com.fentafen.data.player

import android.util.Log
import com.fentafen.domain.model.Track
import java.util.concurrent.CancellationException

/**
 * Fills the controller with the upcoming queue items, placed right after the
 * current track in order. Stops at the first item that can't be resolved or
 * played, or as soon as the current track or queue index has changed.
 */
internal suspend fun MusicPlayerManager.preloadQueueWindow(
    upcoming: List<Int>,
    currentTrack: Track,
    currentIndex: Int,
) {
    try {
        for ((offset, targetIndex) in upcoming.withIndex()) {
            // A failed resolution ends the whole pass, so later items are never appended past a
            // gap.
            if (!ensureQueueItemResolved(targetIndex)) return
            // Checked after the suspending resolve, so a track change or queue jump that happens
            // while it waits leaves the controller untouched.
            if (_playbackState.value.currentTrack?.id != currentTrack.id ||
                _playbackState.value.queueIndex != currentIndex
            ) return
            val target = _queue.getOrNull(targetIndex) ?: return
            val url = target.streamingUrl
            if (!isPlayableUrl(url)) return
            val controller = mediaController ?: return
            normalizeControllerWindow(currentTrack.id)
            val currentControllerIndex = findControllerIndex(currentTrack.id, controller)
            if (currentControllerIndex < 0) return
            // Example: with the current track at controller index 2, offset 1 targets slot 4.
            val desiredControllerIndex = currentControllerIndex + 1 + offset
            if (desiredControllerIndex < controller.mediaItemCount) {
                val existing = controller.getMediaItemAt(desiredControllerIndex)
                // If the same item is already in the slot, only its URI is refreshed, and the
                // items after it are kept.
                if (existing.mediaId == target.id) {
                    if (existing.localConfiguration?.uri?.toString() != url) {
                        controller.replaceMediaItem(desiredControllerIndex, buildMediaItem(target, url = url ?: ""))
                    }
                } else {
                    // A different item in the slot means the tail is stale, so everything from the
                    // slot to the end (end exclusive) is dropped before appending.
                    controller.removeMediaItems(desiredControllerIndex, controller.mediaItemCount)
                    controller.addMediaItem(buildMediaItem(target, url = url ?: ""))
                }
            } else {
                controller.addMediaItem(buildMediaItem(target, url = url ?: ""))
            }
            // Offset 0 is the track that plays right after the current one.
            if (offset == 0) {
                hasPrefetchedNextForCurrentTrack = true
            }
            deferStandbyWarmup(generation = playGeneration.get(), upcomingId = target.id)
        }
    } catch (error: CancellationException) {
        // Rethrown so that coroutine cancellation propagates instead of being logged as a failure.
        throw error
    } catch (error: Exception) {
        Log.w("MusicPlayerManager", "Unable to fill the preload window from $currentIndex", error)
    }
}
