/*
 * Loads lyrics for a (trackId, title, artist) request into the view model's _lyrics state, driving
 * _lyricsLoading around the work. It waits for playback of that track to settle, then for
 * background network use to be allowed, then resolves the audio source and duration and asks
 * musicRepository for lyrics. Results are dropped if another track became current meanwhile.
 */
package com.fentafen.presentation.player

import android.util.Log
import com.fentafen.core.network.NetworkFocusManager
import com.fentafen.domain.repository.AudioSourceType
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.filter
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.withTimeoutOrNull

private const val TAG = "PlayerViewModel"

/**
 * Applied separately to the playback wait and to the lyrics fetch, so one call can spend up to 24
 * seconds under timeouts, plus any network-yield wait.
 */
private const val LYRICS_OPERATION_TIMEOUT_MS = 12_000L

private const val LYRICS_NETWORK_YIELD_CHECK_MS = 250L

/** Loads lyrics for a (trackId, title, artist) request once playback of that track has settled. */
internal class LyricsLoader(
    private val viewModel: PlayerViewModel
) {
    suspend operator fun invoke(request: Triple<String, String, String>?): Unit = with(viewModel) {
        // Cleared first so the previous track's lyrics never show while the new request is
        // pending.
        _lyrics.value = emptyList()
        _lyricsLoading.value = request != null
        if (request == null) {
            _lyrics.value = emptyList()
            return@with
        }
        val (trackId, title, artist) = request
        try {
            // Wait until the requested track is playing, or loaded with a known duration.
            val settledState = withTimeoutOrNull(LYRICS_OPERATION_TIMEOUT_MS) {
                playbackState.filter { candidate ->
                    candidate.currentTrack?.id == trackId &&
                        (
                            candidate.isPlaying ||
                                (
                                    !candidate.isBuffering &&
                                        candidate.durationMs > 0L
                                    )
                            )
                }.first()
            }
            // Timed out waiting for the track: lyrics stay empty and finally clears the loading
            // flag.
            if (settledState == null) {
                return
            }
            // Polls every 250 ms with no upper bound while foreground traffic has priority.
            while (NetworkFocusManager.shouldYieldBackgroundNetwork()) {
                delay(LYRICS_NETWORK_YIELD_CHECK_MS)
            }
            val audioSelection =
                musicRepository.getResolvedAudioSource(trackId)
            // Example: a state duration of 0 falls back to the track's own durationMs; if the
            // track changed, 0 is sent.
            val durationMs = playbackState.value.let { state ->
                if (state.currentTrack?.id == trackId) {
                    state.durationMs.takeIf { it > 0L } ?: state.currentTrack?.durationMs ?: 0L
                } else {
                    0L
                }
            }
            // A timeout and a null result both become an empty list.
            val resolvedLyrics = withTimeoutOrNull(LYRICS_OPERATION_TIMEOUT_MS) {
                musicRepository.getLyrics(
                    trackId = trackId,
                    title = title,
                    artist = artist,
                    sourceType = audioSelection?.sourceType ?: AudioSourceType.UNKNOWN,
                    sourceId = audioSelection?.sourceId,
                    durationMs = durationMs
                )
            } ?: emptyList()
            // The user switched tracks during the fetch, so these lyrics belong to a track no
            // longer playing.
            if (playbackState.value.currentTrack?.id != trackId) {
                return
            }
            _lyrics.value = resolvedLyrics
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            Log.w(TAG, "Unable to load lyrics for $trackId", error)
            _lyrics.value = emptyList()
        } finally {
            _lyricsLoading.value = false
        }
    }
}
