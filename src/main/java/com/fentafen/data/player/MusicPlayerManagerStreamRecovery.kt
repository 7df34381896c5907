/*
 * Recovers playback of one track after a stream error by looping through phaseId states: 0 waits a
 * back-off, 1 tries a backup URL and then a full resolve, and 2 logs a failed resolve. A
 * successful swap replaces the controller's media item in place and resumes at the old position.
 * After each suspend, the play generation and current track are rechecked against the error, so a
 * skip by the user abandons recovery. URLs that fail to apply go into failedRecoveryUrls and are
 * excluded from later swaps. When attempts run out it skips to the next queued track or publishes
 * an error.
 */
package com.fentafen.data.player

import android.util.Log
import androidx.media3.common.Player
import com.fentafen.domain.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

internal suspend fun MusicPlayerManager.recoverStream(
    initialRecoveryAttempt: Int,
    errorGeneration: Long,
    currentTrack: Track,
) {
    // Shows buffering and clears any earlier error message for the duration of recovery.
    _playbackState.value = _playbackState.value.copy(isBuffering = true, error = null)

    val phases = longArrayOf(50L, 400L, 1200L)
    var attempt = initialRecoveryAttempt
    var phaseId = 0
    var lastError: Exception? = null

    while (true) {
        val recoveredUrl: String
        when (phaseId) {
            0 -> {
                // Phase 1 — back-off sleep, then re-resolve a URL and swap.
                if (attempt > 3) break
                // retryCount records how many attempts have started, and nextStreamRecoveryAttempt
                // reads it to pick the next one.
                retryCount = attempt
                // Attempt 1 waits 50 ms, 2 waits 400 ms and 3 waits 1200 ms; the index is clamped,
                // so an attempt below 1 uses the first entry.
                val delayMs = phases[(attempt - 1).coerceIn(phases.indices)]
                delay(delayMs)
                phaseId = 1
                continue
            }
            1 -> {
                // Stale-guard after the back-off suspend.
                if (playGeneration.get() != errorGeneration) break
                if (_playbackState.value.currentTrack?.id != currentTrack.id) break

                // Phase 2 — hot-standby swap via backup stream.
                val backupUrl = musicRepository.getBackupStreamingUrl(currentTrack.id)
                    ?.takeIf { isPlayableUrl(it) && (it !in failedRecoveryUrls) }
                // A backup is used only if it looks playable and has not already failed; otherwise
                // recovery goes straight to the full resolve.
                if (!backupUrl.isNullOrBlank()) {
                    val controller = mediaController
                    val controllerIndex = if (controller != null) {
                        findControllerIndex(currentTrack.id, controller)
                    } else -1

                    // Without a controller or a matching item in it, the backup is skipped and the
                    // full resolve is tried.
                    if (controller != null && controllerIndex >= 0) {
                        val recoveredTrack = currentTrack.copy(streamingUrl = backupUrl)
                        // The queue copy and published state are updated before the controller is
                        // touched, so they carry the new URL even if the swap then throws.
                        val queueIndex = _queue.indexOfFirst { it.id == currentTrack.id }
                        if (queueIndex >= 0) _queue[queueIndex] = recoveredTrack
                        _playbackState.value = _playbackState.value.copy(
                            currentTrack = recoveredTrack,
                            queue = _queue.toList(),
                        )
                        try {
                            // The position is read before replaceMediaItem so playback resumes
                            // where it stopped rather than at the start.
                            val resumePosition = controller.currentPosition.coerceAtLeast(0L)
                            controller.replaceMediaItem(controllerIndex, buildMediaItem(recoveredTrack, backupUrl))
                            controller.prepare()
                            controller.seekTo(controllerIndex, resumePosition)
                            controller.play()
                            releasePlaybackPriorityAfter(errorGeneration)
                            return
                        } catch (e: RuntimeException) {
                            // kotlinx's CancellationException is this same JVM type, so coroutine
                            // cancellation is rethrown instead of being counted as a failed URL.
                            if (e is CancellationException) throw e
                            // Marking the URL failed keeps later attempts from choosing it again,
                            // and the failure is reported to the repository.
                            failedRecoveryUrls += backupUrl
                            musicRepository.reportStreamFailure(currentTrack.id, backupUrl)
                            Log.w("MusicPlayerManager", "Hot-standby swap failed, falling back to resolve", e)
                            // Fall through to Phase 3.
                        }
                    }
                }

                // Phase 3 — full resolve + replaceMediaItem.
                musicRepository.clearStreamUrlCache(currentTrack.id)
                // With the cache cleared and streamingUrl nulled, resolveUrl is not handed the URL
                // that just failed.
                val urlTrack = currentTrack.copy(streamingUrl = null)
                recoveredUrl = try {
                    resolveUrl(urlTrack, timeoutMs = 8000L)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    lastError = e
                    // phaseId 2 logs lastError and then treats this attempt as having found no
                    // usable URL.
                    phaseId = 2
                    continue
                }
            }
            else -> {
                // Resolve failed — log and continue as if no usable URL was found.
                Log.w("MusicPlayerManager", "Stream recovery attempt $attempt failed", lastError)
                recoveredUrl = ""
            }
        }

        // A URL was resolved; attempt the full-resolve MediaItem swap.
        if (isPlayableUrl(recoveredUrl) && recoveredUrl !in failedRecoveryUrls) {
            // Stale-guard after the resolveUrl suspend.
            if (playGeneration.get() != errorGeneration) break
            if (_playbackState.value.currentTrack?.id != currentTrack.id) break

            val recoveredTrack = currentTrack.copy(streamingUrl = recoveredUrl)
            val queueIndex = _queue.indexOfFirst { it.id == currentTrack.id }
            if (queueIndex >= 0) _queue[queueIndex] = recoveredTrack
            _playbackState.value = _playbackState.value.copy(
                currentTrack = recoveredTrack,
                queue = _queue.toList(),
            )
            val controller = mediaController
            if (controller != null) {
                val controllerIndex = findControllerIndex(currentTrack.id, controller)
                if (controllerIndex >= 0) {
                    val resumePosition = controller.currentPosition.coerceAtLeast(0L)
                    try {
                        controller.replaceMediaItem(controllerIndex, buildMediaItem(recoveredTrack, recoveredUrl))
                        controller.prepare()
                        controller.seekTo(controllerIndex, resumePosition)
                        controller.play()
                        releasePlaybackPriorityAfter(errorGeneration)
                        return
                    } catch (e: RuntimeException) {
                        if (e is CancellationException) throw e
                        failedRecoveryUrls += recoveredUrl
                        musicRepository.reportStreamFailure(currentTrack.id, recoveredUrl)
                        Log.w("MusicPlayerManager", "Unable to apply recovered stream", e)
                        // With the default limit of 3, a retryCount of 2 on the same track gives
                        // attempt 3 and a 1200 ms back-off, while 3 gives null and recovery gives
                        // up; if lastErrorTrackId names another track, counting restarts at
                        // attempt 1.
                        val next = nextStreamRecoveryAttempt(
                            lastErrorTrackId = lastErrorTrackId,
                            currentTrackId = currentTrack.id,
                            attemptsStarted = retryCount,
                        )
                        if (next != null) {
                            attempt = next
                            phaseId = 0
                            continue
                        }
                        break
                    }
                }
            }
            // Controller unavailable/stale; fall through to the give-up path below.
            break
        }

        // No usable URL: check retry budget before declaring failure.
        val next = nextStreamRecoveryAttempt(
            lastErrorTrackId = lastErrorTrackId,
            currentTrackId = currentTrack.id,
            attemptsStarted = retryCount,
        )
        // Reached when nothing was resolved or the resolved URL had already failed; a non-null
        // attempt restarts at phaseId 0 with its back-off.
        if (next != null) {
            attempt = next
            phaseId = 0
            continue
        }
        break
    }

    // Give-up path — apply only if this generation and track are still current.
    if (playGeneration.get() != errorGeneration) return
    if (_playbackState.value.currentTrack?.id != currentTrack.id) return

    val currentIndex = _queue.indexOfFirst { it.id == currentTrack.id }
    // Index 4 in a queue of 5 gives false, so the last track shows an error instead of skipping.
    val hasNext = currentIndex >= 0 && currentIndex + 1 in 0 until _queue.size
    val isRepeatOne = _playbackState.value.repeatMode == Player.REPEAT_MODE_ONE

    // Under repeat-one the error is shown rather than moving to another track.
    if (hasNext && !isRepeatOne) {
        _playbackState.value = _playbackState.value.copy(
            isBuffering = true,
            error = "Skipped an unplayable song",
        )
        skipToNext()
    } else {
        // On this branch the playback priority for this generation is released before the stopped
        // state is published.
        releasePlaybackPriorityIfCurrent(errorGeneration)
        _playbackState.value = _playbackState.value.copy(
            isPlaying = false,
            isBuffering = false,
            error = "Couldn't play this song",
        )
    }
}
