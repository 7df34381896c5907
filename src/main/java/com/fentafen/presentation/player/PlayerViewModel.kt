/*
 * Exposes the player manager's playback flows to the player screens and adds its own flows for
 * lyrics, download failures and a taste-radio start flag. Controls are one-line forwards to
 * MusicPlayerManager, and the view model keeps no copy of playback state. Lyrics follow the
 * playing song through a collector started in init that lives as long as viewModelScope. Like,
 * download and taste radio each run in a viewModelScope coroutine that rethrows cancellation and
 * turns other failures into a log line, a message or an empty search result.
 */
package com.fentafen.presentation.player

import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.fentafen.core.audio.AudioFxManager
import com.fentafen.core.audio.AudioVocalMode
import com.fentafen.data.player.MusicPlayerManager
import com.fentafen.data.player.PlaybackState
import com.fentafen.domain.model.LyricLine
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.MusicRepository
import java.util.concurrent.CancellationException
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.collectLatest
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.launch

/**
 * The player screens' state: playback from [MusicPlayerManager], the lyrics of the playing song,
 * and the sound settings of [audioFxManager]. Every control goes straight to the manager.
 */
class PlayerViewModel(
    private val musicPlayerManager: MusicPlayerManager,
    internal val musicRepository: MusicRepository,
    val audioFxManager: AudioFxManager,
) : ViewModel() {
    /**
     * These are the manager's own flows, not copies, so screens see exactly what the manager
     * publishes.
     */
    val playbackState: StateFlow<PlaybackState> = musicPlayerManager.playbackState
    val playbackSpeed: StateFlow<Float> = musicPlayerManager.playbackSpeed
    val vocalMode: StateFlow<AudioVocalMode> = musicPlayerManager.vocalMode
    val sleepTimerText: StateFlow<String?> = musicPlayerManager.sleepTimerText
    val queueMessages: Flow<String?> = musicPlayerManager.queueMessages

    /**
     * The mutable flows are internal rather than private, so code in this module, including
     * helpers this class hands itself to, can set them; screens observe only the read-only views.
     */
    internal val _lyrics = MutableStateFlow<List<LyricLine>>(emptyList())
    val lyrics: StateFlow<List<LyricLine>> = _lyrics.asStateFlow()

    internal val _lyricsLoading = MutableStateFlow(false)
    val lyricsLoading: StateFlow<Boolean> = _lyricsLoading.asStateFlow()

    /** The last download failure, for a notice under the player. */
    internal val _downloadMessage = MutableStateFlow<String?>(null)
    val downloadMessage: StateFlow<String?> = _downloadMessage.asStateFlow()

    /**
     * True only while startTasteRadio runs; its finally block resets the flag even when a step
     * throws or the coroutine is cancelled.
     */
    private val _tasteRadioStarting = MutableStateFlow(false)
    val tasteRadioStarting: StateFlow<Boolean> = _tasteRadioStarting.asStateFlow()

    init {
        // A new song cancels the lyrics load of the one before it.
        viewModelScope.launch {
            // distinctUntilChanged drops consecutive equal requests so an unchanged request never
            // restarts a running load, and collectLatest cancels the LyricsLoader call still
            // running when a different request arrives.
            TrackTripleFlow(playbackState).distinctUntilChanged().collectLatest { request ->
                LyricsLoader(this@PlayerViewModel)(request)
            }
        }
    }

    /** Plays [tracks] from [startIndex]; a tap in the current queue plays that entry in place. */
    fun playQueue(tracks: List<Track>, startIndex: Int) {
        // Ids are compared in order: with queue [a, b, c] and tracks [a, b, c], startIndex 2 keeps
        // the queue and plays c in place, while tracks [a, c, b] replace the queue; an empty
        // current queue always takes the replace path.
        val queue = playbackState.value.queue
        if (queue.isNotEmpty() && queue.map { it.id } == tracks.map { it.id }) {
            musicPlayerManager.playQueueItem(startIndex)
        } else {
            musicPlayerManager.playQueue(tracks, startIndex)
        }
    }

    fun playTrack(track: Track) = musicPlayerManager.playTrack(track)

    fun togglePlayPause() = musicPlayerManager.togglePlayPause()

    fun skipToNext() = musicPlayerManager.skipToNext()

    fun skipToPrevious() = musicPlayerManager.skipToPrevious()

    fun seekTo(positionMs: Long) = musicPlayerManager.seekTo(positionMs)

    fun toggleShuffle() = musicPlayerManager.toggleShuffle()

    fun cycleRepeatMode() = musicPlayerManager.cycleRepeatMode()

    fun setPlaybackSpeed(speed: Float) = musicPlayerManager.setPlaybackSpeed(speed)

    fun setVocalMode(mode: AudioVocalMode) = musicPlayerManager.setVocalMode(mode)

    fun addToQueue(track: Track) = musicPlayerManager.addToQueue(track)

    fun playNext(track: Track) = musicPlayerManager.playNext(track)

    fun removeQueueItem(index: Int) = musicPlayerManager.removeQueueItem(index)

    fun clearQueueAfterCurrent() = musicPlayerManager.clearQueueAfterCurrent()

    fun startSleepTimer(minutes: Int) = musicPlayerManager.startSleepTimer(minutes)

    fun cancelSleepTimer() = musicPlayerManager.cancelSleepTimer()

    /** The live position of the playing song, for lyrics that follow it closely. */
    fun currentPositionMs(): Long = musicPlayerManager.currentPositionMs()

    /** Likes or unlikes the playing song; the library's answer updates the state. */
    fun toggleLike() {
        // Does nothing when no song is playing; the new value is the negation of isLiked as read
        // from the current state snapshot.
        val track = playbackState.value.currentTrack ?: return
        viewModelScope.launch {
            // Cancellation is rethrown so the coroutine ends when viewModelScope is cleared; any
            // other failure is only logged and the state is left as it was.
            try {
                musicRepository.setLiked(track, !track.isLiked)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to change the like of ${track.id}", e)
            }
        }
    }

    fun download(track: Track) {
        // Clearing first hides a previous failure as soon as a new download starts; a failure
        // without a message gets the fixed retry text.
        _downloadMessage.value = null
        viewModelScope.launch {
            try {
                musicRepository.downloadTrack(track).collect(DownloadStatusCollector(this@PlayerViewModel))
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                _downloadMessage.value = e.message ?: "Download failed. Please retry."
            }
        }
    }

    /** Plays [track] followed by songs like it, and reports starting until playback has settled. */
    fun startTasteRadio(track: Track) {
        viewModelScope.launch {
            _tasteRadioStarting.value = true
            try {
                // A failed search leaves an empty list, so the radio still plays the seed track
                // alone.
                val similar = try {
                    musicRepository.searchTracks("songs like ${track.title} ${track.artist}")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    Log.w(TAG, "No songs like ${track.id}", e)
                    emptyList()
                }
                // distinctBy keeps the first of each id, so the seed stays at index 0: seed x with
                // results [x, y, y] gives [x, y].
                val radio = (listOf(track) + similar).distinctBy { it.id }
                musicPlayerManager.playQueue(radio, 0)
                TasteRadioSnapshot(this@PlayerViewModel, track).snap()
            } finally {
                _tasteRadioStarting.value = false
            }
        }
    }

    private companion object {
        /**
         * Log tag for the warnings in this class.
         */
        const val TAG = "PlayerViewModel"
    }
}
