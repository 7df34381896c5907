/*
 * Replaces the manager's queue with the given tracks and starts playback at one index. It starts
 * the stream URL lookup on the IO dispatcher while it waits for the player controller, then
 * publishes the new queue and playback state before the URL arrives. After each suspension it
 * checks that the manager's playGeneration still equals myGeneration and that the scope is active.
 * If either check fails it stops and calls releasePlaybackPriorityIfCurrent. On success it hands
 * the media item to the controller, saves state, schedules skip segments, warm-up and preloading,
 * and launches a job that readies the queue further ahead.
 */
package com.fentafen.data.player

import android.util.Log
import com.fentafen.domain.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

internal class PlayQueueLambda(
    val startIndex: Int,
    val tracks: List<Track>,
    val manager: MusicPlayerManager,
    val myGeneration: Long,
    val autoPlay: Boolean,
    val openAtMs: Long,
) : suspend (CoroutineScope) -> Unit {
    override suspend operator fun invoke(scope: CoroutineScope) {
        // Clamps the start index, so 7 with five tracks becomes 4 and -1 becomes 0; tracks must
        // not be empty, because lastIndex -1 gives an empty range and coerceIn throws.
        val index = startIndex.coerceIn(0, tracks.lastIndex)
        val track = tracks[index]
        // The lookup runs alongside awaitController so the two waits overlap.
        val inFlightUrl = scope.async(Dispatchers.IO) {
            manager.resolveUrl(track)
        }
        val controller = manager.awaitController()
        // A generation change or cancellation while waiting means this request is stale, so the
        // pending lookup is cancelled and no queue state is touched.
        if (manager.playGeneration.get() != myGeneration || !scope.isActive) {
            inFlightUrl.cancel()
            manager.releasePlaybackPriorityIfCurrent(myGeneration)
            return
        }
        if (controller == null) {
            inFlightUrl.cancel()
            manager.releasePlaybackPriorityIfCurrent(myGeneration)
            manager._playbackState.value = manager._playbackState.value.copy(
                isPlaying = false,
                playWhenReady = false,
                error = "Player engine isn't available",
            )
            return
        }
        // The controller is paused before the queue is swapped, so the old item does not keep
        // playing under the new queue.
        manager.pauseControllerFromManager(controller)
        manager.resolvingTrackIds.clear()
        manager._queue.clear()
        manager._queue.addAll(tracks)
        if (manager._playbackState.value.ultraMixEnabled) {
            manager.reorderUpcomingFrom(index, fetchArtistFill = false)
        }
        // The state is published before the URL is known, with isPlaying false and playWhenReady
        // carrying autoPlay, so observers see the chosen track at once.
        manager._playbackState.value =
            manager._playbackState.value.copy(
                currentTrack = track,
                queue = manager._queue.toList(),
                queueIndex = index,
                currentPositionMs = openAtMs,
                isPlaying = false,
                playWhenReady = autoPlay,
                error = null,
            )
        manager.observeActiveTrack(track.id)
        // A failed lookup is logged and passed on as an unusable URL, which the isPlayableUrl
        // check below rejects.
        val streamUrl = try {
            inFlightUrl.await()
        } catch (e: CancellationException) {
            manager.releasePlaybackPriorityIfCurrent(myGeneration)
            throw e
        } catch (e: Exception) {
            Log.w("MusicPlayerManager", "Queue stream resolution failed for ${track.id}", e)
            ""
        }
        if (manager.playGeneration.get() != myGeneration || !scope.isActive) {
            manager.releasePlaybackPriorityIfCurrent(myGeneration)
            return
        }
        if (!manager.isPlayableUrl(streamUrl)) {
            manager.releasePlaybackPriorityIfCurrent(myGeneration)
            Log.w("MusicPlayerManager", "Track ${track.title} stream unavailable.")
            manager._playbackState.value = manager._playbackState.value.copy(
                isPlaying = false,
                playWhenReady = false,
                error = manager.unavailableMessage(track),
            )
            return
        }
        if (!scope.isActive || manager.playGeneration.get() != myGeneration) {
            manager.releasePlaybackPriorityIfCurrent(myGeneration)
            return
        }
        // The queue entry is replaced with a copy that carries the resolved URL, and the state is
        // republished from it.
        manager._queue[index] = track.copy(streamingUrl = streamUrl)
        manager._playbackState.value = manager._playbackState.value.copy(
            currentTrack = manager._queue[index],
            queue = manager._queue.toList(),
        )
        val mediaItem = manager.buildMediaItem(
            manager._queue[index],
            streamUrl,
        )
        // Speed is set first, then the item with a position reset, then the seek to openAtMs;
        // prepare comes last.
        try {
            controller.setPlaybackSpeed(manager._playbackSpeed.value)
            controller.setMediaItem(mediaItem, true)
            if (openAtMs > 0L) {
                controller.seekTo(openAtMs)
            }
            if (autoPlay) {
                controller.play()
            } else {
                controller.pause()
            }
            controller.prepare()
        } catch (e: RuntimeException) {
            // CancellationException is a RuntimeException, so it is singled out and rethrown
            // instead of being shown as a player error.
            if (e is CancellationException) {
                manager.releasePlaybackPriorityIfCurrent(myGeneration)
                throw e
            }
            manager.releasePlaybackPriorityIfCurrent(myGeneration)
            Log.e("MusicPlayerManager", "Unable to start queue playback for ${track.id}", e)
            manager._playbackState.value = manager._playbackState.value.copy(
                isPlaying = false,
                playWhenReady = false,
                error = "Couldn't start the player",
            )
            return
        }
        // These follow-up steps run only after the controller accepted the item;
        // recordCurrentTrack runs only when playback starts at once.
        manager.savePlaybackState(manager._queue[index], openAtMs)
        manager.releasePlaybackPriorityAfter(myGeneration)
        manager.fetchSkipSegmentsForTrack(manager._queue[index])
        if (autoPlay) {
            manager.recordCurrentTrack(manager._queue[index])
        }
        manager.deferStandbyWarmup(myGeneration, manager._queue[index].id)
        manager.preloadQueueWindow(manager.upcomingQueueIndices(index), manager._queue[index], index)
        manager.scope.launch {
            // Readiness reaches at least the started index: if the committed frontier is 2 and
            // index is 5, the queue is readied through 5.
            val frontier = maxOf(
                manager.committedQueueFrontier(),
                index,
            )
            manager.ensureQueueReadyThrough(frontier)
        }
    }
}
