/*
 * Coordinates playback between a queue the manager owns and a media3 controller window. A play
 * request (launchPlay, or resumeSavedSession) bumps playGeneration, claims playbackPriority and
 * launches PlayQueueLambda; several coroutines capture the generation when they start and drop
 * their result once it has moved on. Controller callbacks arrive through ControllerListener, whose
 * epoch check lets only the listener on the current controller change state, and they drive
 * buffering, item transitions, the end of the window and stream recovery. Background resolving and
 * stream warmup wait until playbackPriority is released, so the starting song gets the network
 * first, and the queue, index, modes and position go to SharedPreferences for resumeSavedSession
 * to restore paused.
 */
package com.fentafen.data.player

import android.content.ComponentName
import android.content.Context
import android.content.SharedPreferences
import android.net.Uri
import android.os.Bundle
import android.os.SystemClock
import android.util.Log
import androidx.core.content.ContextCompat
import androidx.media3.common.MediaItem
import androidx.media3.common.MediaMetadata
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.session.MediaController
import androidx.media3.session.SessionCommand
import androidx.media3.session.SessionToken
import com.fentafen.core.audio.AudioVocalMode
import com.fentafen.data.remote.RemoteConfigStore
import com.fentafen.data.repository.LocalLibraryManager
import com.fentafen.data.repository.MusicRepositoryImpl
import com.fentafen.data.repository.getSkipSegments
import com.fentafen.data.repository.isSupportedPlaybackUrl
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.AudioSourceType
import com.fentafen.domain.repository.MusicRepository
import com.google.common.util.concurrent.ListenableFuture
import com.google.gson.Gson
import java.util.Locale
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicLong
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.filterNotNull
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient

/**
 * The app's one player. It keeps the play queue and the published [playbackState], and drives the
 * ExoPlayer of [PlaybackService] through a media3 MediaController. The controller holds a window of
 * the queue — the current song and the next few resolved ones — while the manager resolves streams,
 * recovers failed ones, watches for stalled buffering, runs the sleep timer and saves the session.
 * All calls are made on the main thread.
 */
class MusicPlayerManager(
    context: Context,
    internal val musicRepository: MusicRepository,
    private val localLibraryManager: LocalLibraryManager,
    private val okHttpClient: OkHttpClient,
) {
    /**
     * The application context, not the caller's, backs the preferences, the session token and the
     * main executor, since the manager lives as long as its owner and should not pin a screen.
     */
    private val appContext = context.applicationContext

    /**
     * SupervisorJob keeps one failed child from cancelling the other jobs; Main.immediate runs a
     * launched block at once when already on the main thread, so state writes stay on that thread.
     */
    internal val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    /**
     * Holds the saved session under the KEY_ constants of the companion: queue JSON, index, modes,
     * track id and position.
     */
    internal val playbackPrefs: SharedPreferences =
        appContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)

    /**
     * Writers always replace the whole value with a copy, so collectors never see a half-updated
     * state; helper classes in the module write it through the manager they receive.
     */
    internal val _playbackState = MutableStateFlow(PlaybackState())
    val playbackState: StateFlow<PlaybackState> = _playbackState.asStateFlow()

    /** The queue message of every state ("Added to queue"...), null once it is cleared. */
    val queueMessages: Flow<String?> = QueueMessageFlow(playbackState)

    /**
     * Starts at normal speed; restoreSavedModes and setPlaybackSpeed keep it within 0.5 to 2.
     */
    internal val _playbackSpeed = MutableStateFlow(1f)
    val playbackSpeed: StateFlow<Float> = _playbackSpeed.asStateFlow()

    /**
     * Sent to the service as a custom command on change and again whenever a controller connects.
     */
    private val _vocalMode = MutableStateFlow(AudioVocalMode.NORMAL)
    val vocalMode: StateFlow<AudioVocalMode> = _vocalMode.asStateFlow()

    /** Time left on the sleep timer ("12:05"), null while no timer runs. */
    internal val _sleepTimerText = MutableStateFlow<String?>(null)
    /**
     * Formatted by formatSleepTimer, for example 725 seconds left shows as "12:05".
     */
    val sleepTimerText: StateFlow<String?> = _sleepTimerText.asStateFlow()

    /**
     * The full queue; playbackState.queue is only a copy made by publishQueue, so an edit here is
     * not seen by collectors until it is published.
     */
    internal val _queue = mutableListOf<Track>()
    /**
     * Concurrent set of ids being resolved: ensureQueueItemResolved adds the id before resolving
     * and removes it in a finally, and a second caller whose add fails waits for the id to leave.
     */
    internal val resolvingTrackIds: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /** Bumped by every play request; work started for an older request drops its result. */
    internal val playGeneration = AtomicLong(0L)
    /**
     * Stream URLs that raised a player error; resolveUrl, ensureQueueItemResolved and
     * deferStandbyWarmup skip any URL found here.
     */
    internal val failedRecoveryUrls: MutableSet<String> = ConcurrentHashMap.newKeySet()
    /**
     * Counts recovery attempts for lastErrorTrackId; both are handed to nextStreamRecoveryAttempt
     * and reset when a transition lands on a different song.
     */
    internal var retryCount = 0
    internal var lastErrorTrackId: String? = null
    /**
     * Cleared on every item transition and window rebuild, so prefetch of the next song can run
     * again for the new current song.
     */
    internal var hasPrefetchedNextForCurrentTrack = false

    /**
     * Plain field for synchronous calls; its twin flow below lets awaitController suspend until a
     * controller exists.
     */
    internal var mediaController: MediaController? = null
    internal val _mediaController = MutableStateFlow<MediaController?>(null)
    /**
     * At most one reconnect job runs; scheduleControllerReconnect returns while this one is
     * active.
     */
    internal var controllerRetryJob: Job? = null
    /**
     * Non-null while a connection is pending, which makes bindMediaControllerPersistent a no-op
     * until the future completes.
     */
    private var controllerFuture: ListenableFuture<MediaController>? = null
    /**
     * Consecutive failed connections, passed to playbackRecoveryDelayMs to pick the reconnect
     * delay; reset to 0 on a successful connect.
     */
    private var controllerFailures = 0
    /**
     * Bumped on each attach and detach; a ControllerListener whose captured epoch no longer
     * matches ignores its callbacks.
     */
    private var listenerEpoch = 0L
    private var playerListener: Player.Listener? = null
    private var positionJob: Job? = null

    internal var sleepTimerJob: Job? = null
    /**
     * Incremented by each startSleepTimer before the old job is cancelled, and handed to
     * runSleepTimer with the new deadline.
     */
    internal var sleepTimerGeneration = 0L
    /**
     * Remembered so a controller that reconnects gets the same faded volume in
     * onControllerConnected.
     */
    private var sleepVolume = 1f

    private var playJob: Job? = null
    private var preloadJob: Job? = null
    private var stallJob: Job? = null
    private var recoveryJob: Job? = null
    private var activeTrackJob: Job? = null
    private var skipSegmentsJob: Job? = null
    /** Skip segments of the current song, in seconds. */
    private var skipSegments: List<Pair<Long, Long>> = emptyList()
    /**
     * Highest queue index whose prefetch ensureQueueReadyThrough has launched; -1 means none, and
     * launchPlay resets it for each new request.
     */
    private var queueReadyFrontier = -1
    /** The order before shuffle was turned on, so turning it off restores it. */
    private var unshuffledQueue: List<Track>? = null
    /**
     * Makes resumeSavedSession run its restore only once for this manager.
     */
    private var sessionResumeStarted = false
    /**
     * elapsedRealtime of the last position save; the position tracker saves again only after 10
     * seconds have passed.
     */
    private var lastPositionSaveMs = 0L
    /** The play request that holds the network until its first bytes are loading. */
    private val playbackPriority = MutableStateFlow<Long?>(null)

    init {
        // Runs in the constructor, so ResolvedUrlMemory is set up before any resolveUrl can read
        // or write it.
        ResolvedUrlMemory.init(appContext)
    }

    // ── Playback requests ─────────────────────────────────────────────────

    /** Plays [tracks] from [startIndex]; the list becomes the queue (shuffled after the start when shuffle is on). */
    fun playQueue(tracks: List<Track>, startIndex: Int = 0) {
        // An empty list leaves the current queue and playback untouched.
        if (tracks.isEmpty()) return
        // Clamped into range: startIndex 7 with 5 tracks starts at 4, -1 starts at 0.
        val safeStartIndex = startIndex.coerceIn(tracks.indices)
        // Cleared first so a non-shuffled start leaves no stale pre-shuffle order behind.
        unshuffledQueue = null
        val queue = if (_playbackState.value.shuffleEnabled) {
            unshuffledQueue = tracks
            // Only the songs after the start are shuffled, so the chosen song stays at
            // safeStartIndex and the given list is kept as the order to restore.
            shuffledAfter(tracks, safeStartIndex)
        } else {
            tracks
        }
        launchPlay(queue, safeStartIndex, autoPlay = true, openAtMs = 0L)
    }

    /** Plays one song on its own, resolving its stream first (from disk when it is downloaded). */
    fun playTrack(track: Track) {
        // The generation is read, not bumped: this request only claims one later through
        // playQueue, and any play request made while resolving makes this one stale.
        val generation = playGeneration.get()
        scope.launch {
            val url = try {
                // Resolution runs on the IO dispatcher; isDownloaded picks which of the two
                // helpers builds the URL.
                withContext(
                    Dispatchers.IO,
                    if (track.isDownloaded) PlayTrackStreamLambda(this@MusicPlayerManager, track)
                    else PlayTrackUrlLambda(this@MusicPlayerManager, track)
                )
            } catch (e: CancellationException) {
                // Cancellation is rethrown so cancelling the scope still stops this job; any other
                // failure becomes an empty URL, which isPlayableUrl rejects.
                throw e
            } catch (e: Exception) {
                Log.w(TAG, "Unable to resolve ${track.id} before playing it", e)
                ""
            }
            // A request made meanwhile wins over this one.
            if (playGeneration.get() != generation) return@launch
            // With no playable URL the track is queued as it came, leaving the play request to
            // resolve its stream.
            playQueue(listOf(if (isPlayableUrl(url)) track.copy(streamingUrl = url) else track), 0)
        }
    }

    /** Plays the queue entry at [index], from the controller window when it is already there. */
    fun playQueueItem(index: Int) {
        // Indices outside the queue are ignored.
        if (index !in _queue.indices) return
        val state = _playbackState.value
        // Both the index and the controller's current item must match; the index alone could point
        // at a song the controller never loaded.
        if (index == state.queueIndex && mediaController?.currentMediaItem?.mediaId == _queue[index].id) {
            // The playing song tapped again: nothing to do.
            scope.launch(block = PlayQueueItemLambda())
            return
        }
        // Jumps within the controller window when the song is there, otherwise starts a new play
        // request.
        playQueueIndex(index)
        // Resolves the neighbours of the new position so skipping either way finds a stream ready.
        scope.launch { prefetchAroundIndex(index) }
    }

    fun togglePlayPause() {
        val controller = mediaController
        val state = _playbackState.value
        // Nothing loaded for the shown song (a failed start, a lost service): start it again.
        if (controller == null || controller.currentMediaItem?.mediaId != state.currentTrack?.id) {
            // Restarts from the position the state shows, so the song resumes where it stood
            // rather than at 0.
            if (state.queueIndex in _queue.indices) playQueueIndex(state.queueIndex, state.currentPositionMs)
            return
        }
        // playWhenReady rather than isPlaying, so a song that is buffering counts as playing and
        // the toggle pauses it.
        if (controller.playWhenReady) pause() else play()
    }

    fun play() {
        val controller = mediaController ?: return
        // An idle player, after an error or a stop, must be prepared again before play has any
        // effect.
        if (controller.playbackState == Player.STATE_IDLE) controller.prepare()
        // An ended song restarts from its beginning instead of staying at the end.
        if (controller.playbackState == Player.STATE_ENDED) controller.seekTo(0L)
        controller.play()
        // The error is cleared as soon as play is asked for; the controller callbacks confirm the
        // real state later.
        _playbackState.value = _playbackState.value.copy(playWhenReady = true, error = null)
    }

    fun pause() {
        val controller = mediaController ?: return
        // Manager-side pauses go through this one method.
        pauseControllerFromManager(controller)
        _playbackState.value = _playbackState.value.copy(playWhenReady = false)
        // Saved at once so a restart resumes at the paused position.
        savePosition()
    }

    fun seekTo(positionMs: Long) {
        val controller = mediaController ?: return
        // Negative positions are clamped to 0.
        val target = positionMs.coerceAtLeast(0L)
        controller.seekTo(target)
        // The state is updated right away so the seek bar does not jump back until the next
        // tracker tick.
        _playbackState.value = _playbackState.value.copy(currentPositionMs = target)
    }

    fun skipToNext() {
        val state = _playbackState.value
        // With 5 songs at index 4: repeat all wraps to 0, otherwise nothing happens.
        val next = when {
            state.queueIndex + 1 in _queue.indices -> state.queueIndex + 1
            state.repeatMode == Player.REPEAT_MODE_ALL && _queue.isNotEmpty() -> 0
            else -> return
        }
        playQueueIndex(next)
    }

    /** Restarts the song after its first 3 seconds, otherwise goes to the previous one. */
    fun skipToPrevious() {
        val state = _playbackState.value
        // At 2.5 seconds in, the previous song plays; at 5 seconds the song restarts. The first
        // entry always restarts since index - 1 is out of range.
        if (currentPositionMs() > RESTART_THRESHOLD_MS || state.queueIndex - 1 !in _queue.indices) {
            seekTo(0L)
        } else {
            playQueueIndex(state.queueIndex - 1)
        }
    }

    fun toggleShuffle() {
        val state = _playbackState.value
        val enabled = !state.shuffleEnabled
        val currentId = state.currentTrack?.id
        var index = state.queueIndex
        if (enabled) {
            // The order before shuffling is kept so turning shuffle off can put it back.
            unshuffledQueue = _queue.toList()
            // Only the songs after the current index are shuffled, so the playing song keeps its
            // index.
            val shuffled = shuffledAfter(_queue.toList(), index)
            _queue.clear()
            _queue.addAll(shuffled)
        } else {
            // Songs keep their place from before the shuffle; songs added since go last.
            val original = unshuffledQueue.orEmpty().map { it.id }
            // sortedBy is stable: original [A, B, C] and queue [A, C, D, B] with D added later
            // gives [A, B, C, D].
            val restored = _queue.sortedBy { track -> original.indexOf(track.id).let { if (it < 0) Int.MAX_VALUE else it } }
            _queue.clear()
            _queue.addAll(restored)
            // The current song is found again by id; if it is missing the old index is kept.
            index = _queue.indexOfFirst { it.id == currentId }.takeIf { it >= 0 } ?: index
            unshuffledQueue = null
        }
        // Built from the state read at the start, with the new queue copy and index.
        _playbackState.value = state.copy(shuffleEnabled = enabled, queue = _queue.toList(), queueIndex = index)
        // The upcoming order changed, so the controller items after the current song are rebuilt.
        rebuildUpcomingWindow()
        saveSession()
    }

    /** Off, then repeat all, then repeat one. */
    fun cycleRepeatMode() {
        // Any mode other than off or all, including one, goes back to off.
        val next = when (_playbackState.value.repeatMode) {
            Player.REPEAT_MODE_OFF -> Player.REPEAT_MODE_ALL
            Player.REPEAT_MODE_ALL -> Player.REPEAT_MODE_ONE
            else -> Player.REPEAT_MODE_OFF
        }
        _playbackState.value = _playbackState.value.copy(repeatMode = next)
        // Only repeat one reaches the controller; see applyRepeatMode.
        mediaController?.let(::applyRepeatMode)
        saveSession()
    }

    fun setPlaybackSpeed(speed: Float) {
        // Clamped to 0.5 to 2: 3f becomes 2f, 0.25f becomes 0.5f.
        val safeSpeed = speed.coerceIn(MIN_SPEED, MAX_SPEED)
        _playbackSpeed.value = safeSpeed
        mediaController?.setPlaybackSpeed(safeSpeed)
        saveSession()
    }

    fun setVocalMode(mode: AudioVocalMode) {
        _vocalMode.value = mode
        mediaController?.let { sendVocalMode(it, mode) }
        saveSession()
    }

    /** The controller's live position, for lyrics that follow the song more closely than the state. */
    fun currentPositionMs(): Long {
        // The controller position is used only while it is playing the song the state shows.
        val controller = mediaController
        val state = _playbackState.value
        return if (controller != null && controller.currentMediaItem?.mediaId == state.currentTrack?.id) {
            controller.currentPosition.coerceAtLeast(0L)
        } else {
            // Otherwise the last known position, for example after a restore before the stream has
            // loaded.
            state.currentPositionMs
        }
    }

    // ── Queue edits ───────────────────────────────────────────────────────

    fun addToQueue(track: Track) {
        // An empty queue starts playing the song instead of only queueing it.
        if (_queue.isEmpty()) {
            playQueue(listOf(track), 0)
            return
        }
        _queue.add(track)
        // Appended to the pre-shuffle order too, so turning shuffle off keeps it, at the end.
        unshuffledQueue = unshuffledQueue?.plus(track)
        val queuedIndex = _queue.lastIndex
        publishQueue()
        showQueueMessage("Added to queue: ${track.title}")
        // The new entry's stream is resolved in the background.
        scope.launch { QueuedItemResolver(this@MusicPlayerManager, queuedIndex)(this) }
        // Only an entry that lands within the next two songs has to reach the controller window
        // now.
        if (queuedIndex in upcomingQueueIndices(_playbackState.value.queueIndex)) rebuildUpcomingWindow()
    }

    /** Puts [track] right after the current song; an upcoming copy of it moves instead of doubling. */
    fun playNext(track: Track) {
        if (_queue.isEmpty()) {
            playQueue(listOf(track), 0)
            return
        }
        val current = _playbackState.value.queueIndex
        // The playing song asked to play next changes nothing.
        if (_queue.getOrNull(current)?.id == track.id) return
        val existing = _queue.indexOfFirst { it.id == track.id }
        // An upcoming copy is removed first, so the song is listed once after the current one:
        // queue [A, B, C, D] playing B, playNext(D) gives [A, B, D, C].
        if (existing > current) _queue.removeAt(existing)
        val queuedIndex = current + 1
        // Capped at the size so inserting after the last song appends.
        _queue.add(queuedIndex.coerceAtMost(_queue.size), track)
        unshuffledQueue = unshuffledQueue?.plus(track)
        val index = if (existing in 0 until current) current - 1 else current
        _playbackState.value = _playbackState.value.copy(queueIndex = index)
        publishQueue()
        showQueueMessage("Playing next: ${track.title}")
        // Resolves the stream of the slot just after the current song in the background.
        scope.launch { QueuedItemResolver(this@MusicPlayerManager, index + 1)(this) }
        // The next song changed, so the controller window is rebuilt.
        rebuildUpcomingWindow()
    }

    /** Removes an entry other than the playing one. */
    fun removeQueueItem(index: Int) {
        val state = _playbackState.value
        // Out-of-range indices and the playing entry are ignored.
        if (index !in _queue.indices || index == state.queueIndex) return
        val removed = _queue.removeAt(index)
        unshuffledQueue = unshuffledQueue?.let { it - removed }
        // Removing an earlier entry shifts the current one down: removing 1 while playing 3 leaves
        // queueIndex 2.
        val currentIndex = if (index < state.queueIndex) state.queueIndex - 1 else state.queueIndex
        _playbackState.value = state.copy(queueIndex = currentIndex)
        publishQueue()
        showQueueMessage("Removed from queue: ${removed.title}")
        // Only entries after the current one can be in the controller window.
        if (index > state.queueIndex) rebuildUpcomingWindow()
        saveSession()
    }

    fun clearQueueAfterCurrent() {
        val index = _playbackState.value.queueIndex
        // Nothing after the current song means there is nothing to clear.
        if (index !in _queue.indices || index == _queue.lastIndex) return
        // Clearing the subList view removes the tail from the queue in place.
        _queue.subList(index + 1, _queue.size).clear()
        // With no saved order, turning shuffle off sorts every song as unknown and the stable sort
        // keeps the current order.
        unshuffledQueue = null
        publishQueue()
        showQueueMessage("Cleared upcoming songs")
        rebuildUpcomingWindow()
        saveSession()
    }

    // ── Sleep timer ───────────────────────────────────────────────────────

    /** Pauses after [minutes], fading out over the last 30 seconds; a running timer is replaced. */
    fun startSleepTimer(minutes: Int) {
        // The generation is bumped before cancelling, and runSleepTimer receives the new value.
        val generation = ++sleepTimerGeneration
        sleepTimerJob?.cancel()
        // At least one minute: 0 or a negative count gives a 60,000 ms timer. elapsedRealtime
        // keeps counting in deep sleep and ignores wall-clock changes.
        val deadlineMs = SystemClock.elapsedRealtime() + minutes.coerceAtLeast(1) * 60_000L
        sleepTimerJob = scope.launch { runSleepTimer(deadlineMs, generation) }
    }

    fun cancelSleepTimer() {
        // Only the job is cancelled here.
        sleepTimerJob?.cancel()
    }

    /**
     * Locale.ROOT keeps plain ASCII digits whatever the device locale.
     */
    internal fun formatSleepTimer(remainingSeconds: Long): String =
        String.format(Locale.ROOT, "%d:%02d", remainingSeconds / 60, remainingSeconds % 60)

    internal fun setSleepVolumeMultiplier(multiplier: Float) {
        sleepVolume = multiplier
        // Applied right away when connected, and again on the next connect.
        mediaController?.volume = multiplier
    }

    // ── Saved session ─────────────────────────────────────────────────────

    /** Restores the saved queue, song, position and modes once per process, paused. */
    fun resumeSavedSession() {
        // Later calls return at once, even if the first one found nothing saved.
        if (sessionResumeStarted) return
        sessionResumeStarted = true
        // The saved modes are restored even when a song is already loaded.
        restoreSavedModes()
        // A song already shown is not replaced by the saved one.
        if (_playbackState.value.currentTrack != null) return
        val tracks = readSavedQueue()
        if (tracks.isEmpty()) return
        // A saved index past the end of the saved queue is clamped into range.
        val safeStartIndex = playbackPrefs.getInt(KEY_QUEUE_INDEX, 0).coerceIn(tracks.indices)
        val startTrack = tracks[safeStartIndex]
        // The saved position belongs to a track id; it applies only when that id is the start
        // song, otherwise playback opens at 0.
        val positionMs = if (playbackPrefs.getString(KEY_TRACK_ID, null) == startTrack.id) {
            playbackPrefs.getLong(KEY_POSITION, 0L)
        } else {
            0L
        }
        _queue.clear()
        _queue.addAll(tracks)
        // Published before any stream is resolved, so the screen shows the saved song and position
        // at once, paused.
        _playbackState.value = _playbackState.value.copy(
            currentTrack = startTrack,
            queue = tracks,
            queueIndex = safeStartIndex,
            currentPositionMs = positionMs,
            durationMs = startTrack.durationMs,
            playWhenReady = false,
        )
        // Counts as a play request: a new generation and the network claim, as in launchPlay.
        val generation = playGeneration.incrementAndGet()
        claimPlaybackPriority(generation)
        playJob = scope.launch {
            val startUrl = withContext(Dispatchers.IO) {
                StartTrackUrlResolver(this@MusicPlayerManager, startTrack)(this)
            }
            val queue = if (isPlayableUrl(startUrl)) {
                // Only the start song's copy gets the resolved URL; the other entries keep what
                // was saved.
                tracks.toMutableList().also { it[safeStartIndex] = startTrack.copy(streamingUrl = startUrl) }
            } else {
                tracks
            }
            // autoPlay false keeps it paused; openAtMs puts the player at the saved position.
            PlayQueueLambda(safeStartIndex, queue, this@MusicPlayerManager, generation, autoPlay = false, openAtMs = positionMs)(this)
        }
        // Prefetching around the start index runs alongside the play request.
        scope.launch { QueuePrefetcher(this@MusicPlayerManager, safeStartIndex)(this) }
    }

    /**
     * Writes the track id and position, then the whole session.
     */
    internal fun savePlaybackState(track: Track, positionMs: Long) {
        playbackPrefs.edit()
            .putString(KEY_TRACK_ID, track.id)
            .putLong(KEY_POSITION, positionMs.coerceAtLeast(0L))
            .apply()
        saveSession()
    }

    private fun saveSession() {
        val state = _playbackState.value
        // Snapshot of the queue and the current modes, written by saveFullQueueState.
        saveFullQueueState(_queue.toList(), state.queueIndex, state, _playbackSpeed.value, _vocalMode.value)
    }

    private fun savePosition() {
        val track = _playbackState.value.currentTrack ?: return
        // Stamped on every save, including a pause, so the tracker waits 10 seconds from the last
        // one.
        lastPositionSaveMs = SystemClock.elapsedRealtime()
        playbackPrefs.edit()
            .putString(KEY_TRACK_ID, track.id)
            .putLong(KEY_POSITION, currentPositionMs())
            .apply()
    }

    private fun readSavedQueue(): List<Track> {
        val json = playbackPrefs.getString(KEY_QUEUE_JSON, null) ?: return emptyList()
        return try {
            // A JSON null reads as an empty list through orEmpty; entries with a blank id are
            // dropped, and any parse failure yields an empty queue.
            Gson().fromJson<List<Track>>(json, TrackListTypeToken().type).orEmpty().filter { it.id.isNotBlank() }
        } catch (e: Exception) {
            Log.w(TAG, "Unable to read the saved queue", e)
            emptyList()
        }
    }

    private fun restoreSavedModes() {
        // Out-of-range saved speeds are clamped; an unknown or missing vocal mode name falls back
        // to NORMAL.
        _playbackSpeed.value = playbackPrefs.getFloat(KEY_SPEED, 1f).coerceIn(MIN_SPEED, MAX_SPEED)
        _vocalMode.value = AudioVocalMode.entries.firstOrNull { it.name == playbackPrefs.getString(KEY_VOCAL, null) }
            ?: AudioVocalMode.NORMAL
        _playbackState.value = _playbackState.value.copy(
            shuffleEnabled = playbackPrefs.getBoolean(KEY_SHUFFLE, false),
            repeatMode = playbackPrefs.getInt(KEY_REPEAT, Player.REPEAT_MODE_OFF),
            ultraMixEnabled = playbackPrefs.getBoolean(KEY_ULTRA, false),
            autoplayEnabled = playbackPrefs.getBoolean(KEY_AUTOPLAY, true),
        )
        // Applied at once when connected; otherwise onControllerConnected applies the same
        // settings.
        mediaController?.let(::applyControllerSettings)
    }

    // ── Pieces the play request and its helpers share ────────────────────

    private fun launchPlay(tracks: List<Track>, index: Int, autoPlay: Boolean, openAtMs: Long) {
        // The generation is bumped before anything else, so work from the earlier request sees
        // itself stale.
        val generation = playGeneration.incrementAndGet()
        claimPlaybackPriority(generation)
        recoveryJob?.cancel()
        stallJob?.cancel()
        preloadJob?.cancel()
        // Frontier reset so ensureQueueReadyThrough launches prefetches anew for this queue.
        queueReadyFrontier = -1
        playJob?.cancel()
        // The previous play job is cancelled before the new one is launched with this request's
        // generation.
        playJob = scope.launch(block = PlayQueueLambda(index, tracks, this, generation, autoPlay, openAtMs))
    }

    private fun playQueueIndex(index: Int, openAtMs: Long = 0L) {
        val track = _queue.getOrNull(index) ?: return
        val controller = mediaController
        // -1 when there is no controller or the song is not among its items.
        val controllerIndex = controller?.let { findControllerIndex(track.id, it) } ?: -1
        if (controller != null && controllerIndex >= 0) {
            // Already in the controller window: a seek is enough, the transition updates the state.
            controller.seekTo(controllerIndex, openAtMs)
            // An idle controller has to be prepared before the seek can play.
            if (controller.playbackState == Player.STATE_IDLE) controller.prepare()
            controller.play()
            return
        }
        // Otherwise a new play request over a copy of the queue.
        launchPlay(_queue.toList(), index, autoPlay = true, openAtMs = openAtMs)
    }

    /** Waits up to 10 seconds for the service connection, binding it first when needed. */
    internal suspend fun awaitController(): MediaController? {
        // Connected already: returned without waiting.
        mediaController?.let { return it }
        bindMediaControllerPersistent()
        // Suspends until the flow holds a controller; null after 10 seconds without a connection.
        return withTimeoutOrNull(CONTROLLER_WAIT_MS) { _mediaController.filterNotNull().first() }
    }

    /**
     * Null and blank are rejected before isSupportedPlaybackUrl sees the URL.
     */
    internal fun isPlayableUrl(url: String?): Boolean = !url.isNullOrBlank() && isSupportedPlaybackUrl(url)

    /**
     * The song title is wrapped in double quotes in the message.
     */
    internal fun unavailableMessage(track: Track): String = "\"${track.title}\" isn't available right now"

    /**
     * A known stream first (the track's own or one remembered from an earlier run), unless it
     * failed; downloaded songs always ask the repository, which prefers the stored file.
     */
    internal suspend fun resolveUrl(track: Track, timeoutMs: Long = RESOLVE_BUDGET_MS): String {
        // Downloaded songs skip the known URLs and always go to the repository.
        if (!track.isDownloaded) {
            // The track's own URL wins, then the one remembered for its id; either is used only if
            // playable and not marked failed.
            val known = track.streamingUrl?.takeIf { isPlayableUrl(it) && it !in failedRecoveryUrls }
                ?: ResolvedUrlMemory.get(track.id).takeIf { isPlayableUrl(it) && it !in failedRecoveryUrls }
            if (known != null) return known
        }
        val resolved = resolveUrlOnIo(track, timeoutMs)
        // Only a playable result is remembered for the id; a failed resolve leaves the memory
        // unchanged.
        if (isPlayableUrl(resolved)) ResolvedUrlMemory.put(track.id, resolved)
        return resolved
    }

    /** Resolves the queue entry at [idx] in place; false when it has no playable stream. */
    internal suspend fun ensureQueueItemResolved(idx: Int): Boolean {
        val track = _queue.getOrNull(idx) ?: return false
        // Already carrying a good stream: true without touching the network.
        if (!track.isDownloaded && isPlayableUrl(track.streamingUrl) && track.streamingUrl !in failedRecoveryUrls) return true
        // add returns false when the id is already present, meaning another caller is resolving
        // it.
        if (!resolvingTrackIds.add(track.id)) {
            // Another pass is resolving the same song; its result is used.
            withTimeoutOrNull(RESOLVE_BUDGET_MS) { while (track.id in resolvingTrackIds) delay(50L) }
            return isPlayableUrl(_queue.firstOrNull { it.id == track.id }?.streamingUrl)
        }
        try {
            val url = resolveUrl(track)
            if (!isPlayableUrl(url)) return false
            // The queue may have changed while resolving, so the entry is found again by id.
            val at = if (_queue.getOrNull(idx)?.id == track.id) idx else _queue.indexOfFirst { it.id == track.id }
            if (at < 0) return false
            // The entry is replaced by a copy with the URL and the queue is published.
            _queue[at] = _queue[at].copy(streamingUrl = url)
            publishQueue()
            return true
        } finally {
            // Runs on success, failure and cancellation, so waiters polling for the id always
            // stop.
            resolvingTrackIds.remove(track.id)
        }
    }

    /** Resolves the song before [index] and the [count] - 1 after it, all at once. */
    internal suspend fun prefetchAround(index: Int, count: Int = 3) {
        // index 4, count 3 gives [3, 5, 6]; at index 0 it gives [-1, 1, 2], filtered to [1, 2].
        val indices = (listOf(index - 1) + (index + 1 until index + count)).filter { it in _queue.indices }
        // coroutineScope returns only once every child resolve has finished.
        coroutineScope(PrefetchAroundLambda(indices, this))
    }

    internal fun committedQueueFrontier(): Int = queueReadyFrontier

    /** Starts resolving the entries after [frontier] up to a few ahead, once the play request lets go of the network. */
    internal suspend fun ensureQueueReadyThrough(frontier: Int) {
        // Suspends until no play request holds playbackPriority.
        awaitPlaybackPriorityReleased()
        // Frontier 2 with lastIndex 10 launches 3, 4 and 5; a frontier at or past lastIndex gives
        // an empty range.
        val last = minOf(frontier + QUEUE_READY_AHEAD, _queue.lastIndex)
        for (idx in (frontier + 1)..last) {
            // Each index gets its own job on the manager scope, so prefetches outlive this call.
            scope.launch(block = PrefetchJobLambda(this, idx))
        }
        // maxOf keeps the frontier from moving back when a caller passes a lower value.
        queueReadyFrontier = maxOf(queueReadyFrontier, last)
    }

    internal fun upcomingQueueIndices(index: Int): List<Int> =
        ((index + 1)..(index + PRELOAD_WINDOW)).filter { it in _queue.indices }

    internal fun buildMediaItem(track: Track, url: String): MediaItem {
        // A sealed download plays through the vault reader, which needs the track's IV.
        val iv = track.encryptionIv?.takeIf { it.isNotBlank() }
        // No IV: the URL plays as given.
        val playUrl = when {
            iv == null -> url
            // An encrypted URI is rebuilt from its path with the track's IV.
            url.startsWith("${EncryptedDataSource.SCHEME}://") ->
                EncryptedDataSource.uriFor(Uri.parse(url).path.orEmpty(), iv)
            // The plain local file path of a sealed song is wrapped into an encrypted URI; any
            // other URL, such as a remote stream, plays as given.
            url == track.localFilePath -> EncryptedDataSource.uriFor(url, iv)
            else -> url
        }
        val uri = Uri.parse(playUrl)
        // The media id is the track id, which findControllerIndex and item transitions use to
        // match controller items to queue entries.
        return MediaItem.Builder()
            .setMediaId(track.id)
            .setUri(uri)
            .setRequestMetadata(MediaItem.RequestMetadata.Builder().setMediaUri(uri).build())
            .setMediaMetadata(notificationMetadata(track))
            .build()
    }

    /** What the media notification shows for [track]. */
    private fun notificationMetadata(track: Track): MediaMetadata =
        MediaMetadata.Builder()
            .setTitle(track.title)
            .setArtist(track.artist)
            .setAlbumTitle(track.album.ifBlank { null })
            .setArtworkUri(track.albumArtUrl?.takeIf { it.isNotBlank() }?.let(Uri::parse))
            .build()

    /**
     * Shows the stored copy's title, artist and cover in the notification once it arrives, unless a
     * newer request or another song has taken over meanwhile.
     */
    private fun refreshNotificationMetadata(generation: Long, trackId: String) {
        val controller = mediaController ?: return
        val item = controller.currentMediaItem ?: return
        // Both generations and both ids go to isCurrentNotificationUpdate, so an update from an
        // older request or for another song is dropped.
        if (!isCurrentNotificationUpdate(generation, playGeneration.get(), trackId, item.mediaId)) return
        val track = _playbackState.value.currentTrack?.takeIf { it.id == trackId } ?: return
        val metadata = notificationMetadata(track)
        // Equal metadata means no replaceMediaItem call.
        if (item.mediaMetadata == metadata) return
        // Only the metadata of the current item changes; its URI and id are kept by buildUpon.
        controller.replaceMediaItem(controller.currentMediaItemIndex, item.buildUpon().setMediaMetadata(metadata).build())
    }

    internal fun findControllerIndex(trackId: String, controller: MediaController): Int {
        // Fast path for the current item; otherwise a linear scan of all controller items, -1 when
        // none matches.
        if (controller.currentMediaItem?.mediaId == trackId) return controller.currentMediaItemIndex
        return (0 until controller.mediaItemCount).firstOrNull { controller.getMediaItemAt(it).mediaId == trackId } ?: -1
    }

    /** Drops the controller items before the current song, so the window starts at it. */
    internal fun normalizeControllerWindow(currentTrackId: String) {
        val controller = mediaController ?: return
        val index = findControllerIndex(currentTrackId, controller)
        // 0 or -1 means there is nothing before the current song to remove.
        if (index > 0) controller.removeMediaItems(0, index)
    }

    internal fun pauseControllerFromManager(controller: MediaController) {
        // Manager-side pauses go through this method.
        controller.pause()
    }

    /**
     * Identity, not equality: a controller replaced after a reconnect never counts, even with the
     * same epoch.
     */
    internal fun isCurrentControllerItem(controller: MediaController, epoch: Long): Boolean =
        controller === mediaController && epoch == listenerEpoch

    internal fun observeActiveTrack(trackId: String) {
        // Only one song is observed at a time; the previous observer is cancelled.
        activeTrackJob?.cancel()
        // Captured now so later notification refreshes can be matched to this request.
        val generation = playGeneration.get()
        activeTrackJob = scope.launch {
            val collector = ActiveTrackCollector(this@MusicPlayerManager, trackId)
            musicRepository.getTrack(trackId).collect { track ->
                collector.emit(track)
                // Each emission first goes to the collector, then the notification is refreshed
                // from the state.
                refreshNotificationMetadata(generation, trackId)
            }
        }
    }

    internal fun recordCurrentTrack(track: Track) {
        localLibraryManager.recordHistory(track)
    }

    /** Loads the SponsorBlock-style non-music segments of the song's YouTube source, when enabled. */
    internal fun fetchSkipSegmentsForTrack(track: Track) {
        // Cleared before anything else so the previous song's segments never apply to the new one.
        skipSegments = emptyList()
        skipSegmentsJob?.cancel()
        // Segments are fetched only with the config flag on and a MusicRepositoryImpl behind the
        // repository.
        if (!RemoteConfigStore.config.showSponsorBlock) return
        val repository = musicRepository as? MusicRepositoryImpl ?: return
        skipSegmentsJob = scope.launch {
            // Only a resolved YouTube source has segments to look up.
            val source = musicRepository.getResolvedAudioSource(track.id)
                ?.takeIf { it.sourceType == AudioSourceType.YOUTUBE } ?: return@launch
            val segments = try {
                repository.getSkipSegments(source.sourceId)
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.d(TAG, "No skip segments for ${track.id}", e)
                emptyList()
            }
            // Kept only if the song is still current when the lookup returns.
            if (_playbackState.value.currentTrack?.id == track.id) skipSegments = segments
        }
    }

    /**
     * Ultra mix: the songs after [index] are reshuffled so one artist never plays twice in a row;
     * with [fetchArtistFill] the current artist's top songs are added first.
     */
    internal suspend fun reorderUpcomingFrom(index: Int, fetchArtistFill: Boolean) {
        // Invalid indices leave the queue as it is.
        if (index !in _queue.indices) return
        val current = _queue[index]
        val upcoming = _queue.subList(index + 1, _queue.size).toMutableList()
        if (fetchArtistFill) {
            val fill = try {
                // A failed search adds no songs; cancellation is still rethrown.
                musicRepository.searchTracks("${current.artist} top songs")
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                emptyList()
            }
            // Songs from the search that are already upcoming, or the current song, are not added
            // again.
            upcoming += fill.filter { song -> song.id != current.id && upcoming.none { it.id == song.id } }
        }
        val pool = upcoming.shuffled().toMutableList()
        val mixed = mutableListOf<Track>()
        var lastArtist = current.artist
        while (pool.isNotEmpty()) {
            // The first song by a different artist than the last one is taken; when only that
            // artist's songs remain, the first is taken anyway. Current X with pool [X1, Y1, X2]
            // gives Y1, X1, X2.
            val pick = pool.indexOfFirst { it.artist != lastArtist }.takeIf { it >= 0 } ?: 0
            mixed += pool.removeAt(pick).also { lastArtist = it.artist }
        }
        // The tail after the index is replaced in place by the mixed order.
        _queue.subList(index + 1, _queue.size).clear()
        _queue.addAll(mixed)
    }

    /**
     * Caches the head of [upcomingId]'s stream and of its hot-standby backup once the play request
     * has let go of the network and enough of the playing song is buffered.
     */
    internal fun deferStandbyWarmup(generation: Long, upcomingId: String) {
        scope.launch {
            // Waits for the play request to release the network before anything else.
            awaitPlaybackPriorityReleased()
            if (!awaitComfortableBuffer(generation)) return@launch
            // The song is looked up again by id, since the queue may have changed while waiting.
            val track = _queue.firstOrNull { it.id == upcomingId } ?: return@launch
            // Only http or https URLs that have not failed are warmed; the backup comes from the
            // repository.
            val urls = listOfNotNull(track.streamingUrl, musicRepository.getBackupStreamingUrl(upcomingId))
                .filter { (it.startsWith("http://") || it.startsWith("https://")) && it !in failedRecoveryUrls }
            if (urls.isEmpty()) return@launch
            ExoAudioCache.warmHeads(appContext, okHttpClient, urls)
        }
    }

    private suspend fun awaitComfortableBuffer(generation: Long): Boolean =
        withTimeoutOrNull(STANDBY_WAIT_MS) {
            // Checked once a second while the generation is unchanged; a newer request ends the
            // loop with false.
            while (playGeneration.get() == generation) {
                val controller = mediaController
                if (controller != null && hasComfortablePlaybackBuffer(
                        controller.currentPosition, controller.bufferedPosition, controller.duration.coerceAtLeast(0L)
                    )
                ) return@withTimeoutOrNull true
                delay(1_000L)
            }
            false
        } == true

    private fun claimPlaybackPriority(generation: Long) {
        // A newer request simply overwrites an older claim.
        playbackPriority.value = generation
    }

    internal fun releasePlaybackPriorityIfCurrent(generation: Long) {
        // compareAndSet: gen 5 claims, gen 6 claims, then a release by 5 leaves 6 holding the
        // network.
        playbackPriority.compareAndSet(generation, null)
    }

    /** Holds the network a little longer, so the first bytes of the song load ahead of prefetches. */
    internal fun releasePlaybackPriorityAfter(generation: Long) {
        scope.launch {
            // Waits 1.5 seconds before releasing.
            delay(PRIORITY_HOLD_MS)
            releasePlaybackPriorityIfCurrent(generation)
        }
    }

    private suspend fun awaitPlaybackPriorityReleased() {
        // Returns at once when nothing holds the network.
        playbackPriority.first { it == null }
    }

    private fun publishQueue() {
        // Publishes a copy, so later edits to the queue cannot change a state already emitted.
        _playbackState.value = _playbackState.value.copy(queue = _queue.toList())
    }

    private fun showQueueMessage(message: String) {
        _playbackState.value = _playbackState.value.copy(queueMessage = message)
        // The clearer gets the message text it is to clear.
        scope.launch { QueueMessageClearer(this@MusicPlayerManager)(message) }
    }

    private fun shuffledAfter(tracks: List<Track>, index: Int): List<Track> =
        tracks.take(index + 1) + tracks.drop(index + 1).shuffled()

    /** Rebuilds the controller items after the current song from the queue. */
    private fun rebuildUpcomingWindow() {
        val controller = mediaController ?: return
        val state = _playbackState.value
        val track = state.currentTrack ?: return
        val controllerIndex = findControllerIndex(track.id, controller)
        // Nothing is rebuilt when the current song is not in the controller.
        if (controllerIndex < 0) return
        if (controllerIndex + 1 < controller.mediaItemCount) {
            // Every controller item after the current song is dropped, then preloadQueueWindow
            // adds the new upcoming ones.
            controller.removeMediaItems(controllerIndex + 1, controller.mediaItemCount)
        }
        hasPrefetchedNextForCurrentTrack = false
        preloadJob?.cancel()
        // Uses the queue index read at the start of this call.
        preloadJob = scope.launch { preloadQueueWindow(upcomingQueueIndices(state.queueIndex), track, state.queueIndex) }
    }

    // ── Controller connection ─────────────────────────────────────────────

    internal fun bindMediaControllerPersistent() {
        // Returns when connected or while a connection is pending, so two futures never race.
        if (mediaController != null || controllerFuture != null) return
        val token = SessionToken(appContext, ComponentName(appContext, PlaybackService::class.java))
        val future = MediaController.Builder(appContext, token)
            .setListener(object : MediaController.Listener {
                override fun onDisconnected(controller: MediaController) {
                    // Disconnects are handled in a coroutine on the manager scope.
                    scope.launch { MediaControllerDisconnectHandler(this@MusicPlayerManager, controller)(this) }
                }
            })
            .buildAsync()
        controllerFuture = future
        future.addListener({
            // Cleared first, so a reconnect scheduled below can bind again.
            controllerFuture = null
            val controller = try {
                // A failed connection throws from get, and then a reconnect is scheduled.
                future.get()
            } catch (e: Exception) {
                Log.w(TAG, "Unable to connect to the playback service", e)
                null
            }
            if (controller == null) scheduleControllerReconnect() else onControllerConnected(controller)
        }, ContextCompat.getMainExecutor(appContext))
    }

    internal fun scheduleControllerReconnect() {
        // A reconnect already waiting is not doubled, and the failure count is not raised again.
        if (controllerRetryJob?.isActive == true) return
        controllerFailures += 1
        // playbackRecoveryDelayMs picks the delay from the failure count.
        controllerRetryJob = scope.launch { reconnectControllerAfterDelay(playbackRecoveryDelayMs(controllerFailures)) }
    }

    private fun onControllerConnected(controller: MediaController) {
        controllerFailures = 0
        mediaController = controller
        // The listener goes on before settings and state are read, so no callback after connecting
        // is missed.
        attachPlayerListener(controller)
        applyControllerSettings(controller)
        // Restores any sleep-timer fade on the new connection.
        controller.volume = sleepVolume
        _playbackState.value = _playbackState.value.copy(
            isPlaying = controller.isPlaying,
            playWhenReady = controller.playWhenReady,
        )
        // The position tracker loops only while a controller is set, so it starts once one is.
        startPositionTracker()
        // Published last: a waiting play request resumes right here and must find the listener in place.
        _mediaController.value = controller
    }

    private fun applyControllerSettings(controller: MediaController) {
        controller.setPlaybackSpeed(_playbackSpeed.value)
        applyRepeatMode(controller)
        sendVocalMode(controller, _vocalMode.value)
    }

    /** Repeat one is the controller's; repeat all wraps the queue, which only the manager holds. */
    private fun applyRepeatMode(controller: MediaController) {
        // Repeat all is handled by the manager in skipToNext and onQueueEnded, so the controller
        // sees only one or off.
        controller.repeatMode = if (_playbackState.value.repeatMode == Player.REPEAT_MODE_ONE) {
            Player.REPEAT_MODE_ONE
        } else {
            Player.REPEAT_MODE_OFF
        }
    }

    private fun sendVocalMode(controller: MediaController, mode: AudioVocalMode) {
        // The mode name travels under EXTRA_VOCAL_MODE in the arguments bundle.
        controller.sendCustomCommand(
            SessionCommand(PlaybackService.ACTION_SET_VOCAL_MODE, Bundle.EMPTY),
            Bundle().apply { putString(PlaybackService.EXTRA_VOCAL_MODE, mode.name) },
        )
    }

    private fun attachPlayerListener(controller: MediaController) {
        // A new epoch per attach; the listener keeps its own copy for isCurrentControllerItem.
        val epoch = ++listenerEpoch
        val listener = ControllerListener(controller, epoch)
        controller.addListener(listener)
        playerListener = listener
    }

    internal fun detachPlayerListener(controller: MediaController) {
        playerListener?.let(controller::removeListener)
        playerListener = null
        // Bumped even when no listener was attached, so callbacks already queued from the old one
        // are ignored.
        listenerEpoch += 1
    }

    private fun startPositionTracker() {
        positionJob?.cancel()
        positionJob = scope.launch {
            while (isActive) {
                // The loop ends when the controller goes away; onControllerConnected starts it
                // again.
                val controller = mediaController ?: break
                val state = _playbackState.value
                // Updated only while the controller plays the song the state shows, so a
                // transition in flight cannot write another song's position.
                if (controller.currentMediaItem?.mediaId == state.currentTrack?.id && state.currentTrack != null) {
                    val position = controller.currentPosition.coerceAtLeast(0L)
                    _playbackState.value = state.copy(
                        currentPositionMs = position,
                        bufferedPositionMs = controller.bufferedPosition.coerceAtLeast(0L),
                        durationMs = controller.duration.takeIf { it > 0L } ?: state.durationMs,
                    )
                    skipSegmentAt(controller, position)
                    // While playing, the position is saved at most once every 10 seconds.
                    if (controller.isPlaying && SystemClock.elapsedRealtime() - lastPositionSaveMs >= POSITION_SAVE_MS) {
                        savePosition()
                    }
                }
                // Ticks every 250 ms.
                delay(POSITION_TICK_MS)
            }
        }
    }

    internal fun stopPositionTracker() {
        // The job is cancelled and cleared together.
        positionJob?.cancel()
        positionJob = null
    }

    private fun skipSegmentAt(controller: MediaController, positionMs: Long) {
        // Segments are in seconds: for (30, 45), a position of 31,000 ms falls in [30,000, 45,000)
        // and seeks to 45,000; the end is excluded so landing on it does not skip again.
        val segment = skipSegments.firstOrNull { (start, end) -> positionMs in (start * 1_000L) until (end * 1_000L) }
            ?: return
        controller.seekTo(segment.second * 1_000L)
    }

    /**
     * Bound to one controller and one epoch; callbacks that fail the check are dropped.
     */
    private inner class ControllerListener(
        private val controller: MediaController,
        private val epoch: Long,
    ) : Player.Listener {
        private fun current() = isCurrentControllerItem(controller, epoch)

        override fun onIsPlayingChanged(isPlaying: Boolean) {
            if (!current()) return
            _playbackState.value = _playbackState.value.copy(isPlaying = isPlaying)
            // Any stop of playback, whether pause, buffering or end, saves the position.
            if (!isPlaying) savePosition()
        }

        override fun onPlayWhenReadyChanged(playWhenReady: Boolean, reason: Int) {
            if (!current()) return
            _playbackState.value = _playbackState.value.copy(playWhenReady = playWhenReady)
        }

        override fun onPlaybackStateChanged(playbackState: Int) {
            if (!current()) return
            onControllerPlaybackState(controller, epoch, playbackState)
        }

        override fun onMediaItemTransition(mediaItem: MediaItem?, reason: Int) {
            if (!current()) return
            // A transition with no item is ignored.
            onControllerItemTransition(mediaItem?.mediaId ?: return)
        }

        override fun onPlayerError(error: PlaybackException) {
            if (!current()) return
            onControllerError(error)
        }
    }

    private fun onControllerPlaybackState(controller: MediaController, epoch: Long, playbackState: Int) {
        when (playbackState) {
            Player.STATE_BUFFERING -> {
                // Buffering while the song was playing is a rebuffer, which lowers the quality tier.
                if (_playbackState.value.isPlaying) AdaptiveQualityController.noteRebuffer()
                _playbackState.value = _playbackState.value.copy(isBuffering = true)
                stallJob?.cancel()
                // The stall watchdog runs only when playback is wanted, with the generation and
                // song it started for.
                if (controller.playWhenReady) {
                    val generation = playGeneration.get()
                    val mediaId = controller.currentMediaItem?.mediaId
                    stallJob = scope.launch { checkStalledBuffering(generation, mediaId, controller, epoch) }
                }
            }
            Player.STATE_READY -> {
                // Ready cancels any pending stall check.
                stallJob?.cancel()
                _playbackState.value = _playbackState.value.copy(
                    isBuffering = false,
                    durationMs = controller.duration.takeIf { it > 0L } ?: _playbackState.value.durationMs,
                )
            }
            Player.STATE_ENDED -> {
                stallJob?.cancel()
                _playbackState.value = _playbackState.value.copy(isBuffering = false, isPlaying = false)
                // The end of the controller window decides what plays next.
                onQueueEnded()
            }
            else -> _playbackState.value = _playbackState.value.copy(isBuffering = false)
        }
    }

    /** The controller window ran out: the queue goes on, wraps with repeat all, or stops. */
    private fun onQueueEnded() {
        val state = _playbackState.value
        when {
            // More queue after the current song: go on to it.
            state.queueIndex + 1 in _queue.indices -> skipToNext()
            // Repeat all wraps to the first entry; otherwise the position is saved and playback
            // stops.
            state.repeatMode == Player.REPEAT_MODE_ALL && _queue.isNotEmpty() -> playQueueIndex(0)
            else -> savePosition()
        }
    }

    private fun onControllerItemTransition(mediaId: String) {
        val state = _playbackState.value
        // The same song again, such as a repeat-one loop, changes nothing.
        if (state.currentTrack?.id == mediaId) return
        // The next entry is the likely one; a song queued twice is otherwise found by id.
        val index = if (_queue.getOrNull(state.queueIndex + 1)?.id == mediaId) {
            // Checking the next entry first means a song queued twice resolves to the copy right
            // after the current one.
            state.queueIndex + 1
        } else {
            _queue.indexOfFirst { it.id == mediaId }
        }
        // An item not found in the queue leaves the state as it is.
        if (index < 0) return
        val track = _queue[index]
        // A transition back to the song that last failed keeps its retry count, so a recovery
        // reload does not reset the budget.
        if (track.id != lastErrorTrackId) {
            retryCount = 0
            lastErrorTrackId = null
        }
        hasPrefetchedNextForCurrentTrack = false
        _playbackState.value = state.copy(
            currentTrack = track,
            queueIndex = index,
            currentPositionMs = 0L,
            durationMs = track.durationMs,
            error = null,
        )
        observeActiveTrack(track.id)
        // A new song is saved at position 0.
        savePlaybackState(track, 0L)
        fetchSkipSegmentsForTrack(track)
        // History is recorded only while playback is wanted.
        if (mediaController?.playWhenReady == true) recordCurrentTrack(track)
        // Earlier items are dropped so the window starts at the new song.
        normalizeControllerWindow(track.id)
        val generation = playGeneration.get()
        preloadJob?.cancel()
        preloadJob = scope.launch {
            preloadQueueWindow(upcomingQueueIndices(index), track, index)
            // Then prefetching moves on from the farther of the old frontier and the new index.
            ensureQueueReadyThrough(maxOf(committedQueueFrontier(), index))
        }
        deferStandbyWarmup(generation, track.id)
    }

    private fun onControllerError(error: PlaybackException) {
        val track = _playbackState.value.currentTrack ?: return
        Log.w(TAG, "Playback failed for ${track.id}", error)
        // Only remote URLs are marked failed and reported; local and vault files are not.
        val failedUrl = track.streamingUrl?.takeIf { it.startsWith("http://") || it.startsWith("https://") }
        if (failedUrl != null) {
            failedRecoveryUrls += failedUrl
            // Forgetting the remembered URL makes the next resolveUrl ask the repository again.
            ResolvedUrlMemory.remove(track.id)
            musicRepository.reportStreamFailure(track.id, failedUrl)
        }
        // Past the retry budget the recovery goes straight to its give-up path.
        val attempt = nextStreamRecoveryAttempt(lastErrorTrackId, track.id, retryCount) ?: GIVE_UP_ATTEMPT
        lastErrorTrackId = track.id
        recoveryJob?.cancel()
        val generation = playGeneration.get()
        // Any earlier recovery is cancelled and the new one runs with the current generation.
        recoveryJob = scope.launch { recoverStream(attempt, generation, track) }
    }

    private companion object {
        const val TAG = "MusicPlayerManager"
        const val PREFS = "playback_state"
        const val KEY_QUEUE_JSON = "saved_queue_json"
        const val KEY_QUEUE_INDEX = "saved_queue_index"
        const val KEY_SHUFFLE = "saved_shuffle"
        const val KEY_REPEAT = "saved_repeat"
        const val KEY_SPEED = "saved_speed"
        const val KEY_VOCAL = "saved_vocal"
        const val KEY_ULTRA = "saved_ultra"
        const val KEY_AUTOPLAY = "saved_autoplay"
        const val KEY_TRACK_ID = "saved_track_id"
        const val KEY_POSITION = "saved_position"

        const val CONTROLLER_WAIT_MS = 10_000L
        const val RESOLVE_BUDGET_MS = 8_000L
        const val PRIORITY_HOLD_MS = 1_500L
        const val STANDBY_WAIT_MS = 60_000L
        const val POSITION_TICK_MS = 250L
        const val POSITION_SAVE_MS = 10_000L
        const val RESTART_THRESHOLD_MS = 3_000L
        /**
         * Upcoming songs held in the controller window after the current one.
         */
        const val PRELOAD_WINDOW = 2
        /**
         * How many entries past the frontier ensureQueueReadyThrough starts resolving.
         */
        const val QUEUE_READY_AHEAD = 3
        /**
         * Used when nextStreamRecoveryAttempt returns null past the retry budget.
         */
        const val GIVE_UP_ATTEMPT = 4
        const val MIN_SPEED = 0.5f
        const val MAX_SPEED = 2f
    }
}
