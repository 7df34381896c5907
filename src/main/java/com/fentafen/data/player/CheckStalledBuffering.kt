/*
 * Waits 25 seconds, then, if the same playback request is still buffering on the current
 * controller, either skips past the stalled track after recording its URL as failed, or pauses
 * with a retry message.
 */
package com.fentafen.data.player

import androidx.media3.common.Player
import androidx.media3.session.MediaController
import kotlinx.coroutines.delay

internal suspend fun MusicPlayerManager.checkStalledBuffering(
    bufferingGeneration: Long,
    bufferingMediaId: String?,
    controller: MediaController,
    listenerEpoch: Long
) {
    delay(25_000)
    // Any newer play request, changed media item, changed listener epoch or non-buffering state
    // makes this check stale, so it does nothing.
    if (!isPlaybackRequestCurrent(bufferingGeneration, playGeneration.get(), bufferingMediaId, controller.currentMediaItem?.mediaId) || !isCurrentControllerItem(
            controller,
            listenerEpoch
        ) || controller.playbackState != Player.STATE_BUFFERING) return
    val bufferingTrack = _playbackState.value.currentTrack
    // idx is -1 when nothing matches, which forces the pause branch; at idx 2 of a three-item
    // queue there is no next track, so it also pauses.
    val idx = _queue.indexOfFirst { it.id == bufferingTrack?.id }
    // Skip the stalled track when a next one exists (and not repeating one), otherwise pause.
    if (idx >= 0 && idx + 1 in _queue.indices && _playbackState.value.repeatMode != Player.REPEAT_MODE_ONE) {
        val failedUrl = bufferingTrack?.streamingUrl
            ?.takeIf { it.isNotBlank() }
        if (failedUrl != null) failedRecoveryUrls.add(failedUrl)
        musicRepository.reportStreamFailure(bufferingTrack?.id.orEmpty(), bufferingTrack?.streamingUrl)
        _playbackState.value = _playbackState.value.copy(isBuffering = true, error = "Skipped a stalled song")
        skipToNext()
    } else {
        pauseControllerFromManager(controller)
        _playbackState.value = _playbackState.value.copy(
            isPlaying = false,
            isBuffering = false,
            error = "Audio took too long to load. Tap play to retry."
        )
    }
}
