/*
 * Keeps one download entry per track id in a StateFlow map and launches a coroutine for each newly
 * enqueued track. Each coroutine waits on a shared semaphore, then collects the repository's
 * status flow into that entry, which ends as DONE or FAILED. A concurrent job map blocks
 * re-enqueueing a track while its job is active, and each job removes itself from that map when it
 * completes. The other methods read or prune the same entry map.
 */
package com.fentafen.data.download

import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.DownloadStatus
import com.fentafen.domain.repository.MusicRepository
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withPermit

/**
 * Bounded, observable background download queue.
 *
 * Downloads are launched on [scope] and run immediately when [enqueue] is
 * called. Concurrency is capped by a [Semaphore] so only [maxConcurrent]
 * tracks download at once.
 */
class DownloadQueue(
    private val repository: MusicRepository,
    private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
    private val maxConcurrent: Int = MAX_CONCURRENT
) {

    companion object {
        const val MAX_CONCURRENT = 5
    }

    enum class Phase { QUEUED, RUNNING, DONE, FAILED }

    data class Entry(
        val track: Track,
        val phase: Phase = Phase.QUEUED,
        val progress: Float = 0f,
        val message: String? = null
    )

    /**
     * Keyed by track id and always replaced with a new map through update, so collectors see whole
     * snapshots.
     */
    private val _entries = MutableStateFlow<Map<String, Entry>>(emptyMap())
    val entries: StateFlow<Map<String, Entry>> = _entries.asStateFlow()

    /**
     * DONE and FAILED entries outlive their jobs here, so a track's presence in entries does not
     * mean it has a job.
     */
    private val jobs = ConcurrentHashMap<String, Job>()
    private val permits by lazy { Semaphore(maxConcurrent) }

    val isBusy: Boolean
        get() = _entries.value.values.any { it.phase == Phase.QUEUED || it.phase == Phase.RUNNING }

    /** @return how many tracks were actually started (duplicates and active downloads are skipped). */
    fun enqueue(tracks: List<Track>): Int {
        var started = 0
        // distinctBy keeps the first track per id, so a list holding the same track twice starts
        // it only once.
        tracks.distinctBy { it.id }.forEach { track ->
            if (jobs[track.id]?.isActive == true) return@forEach
            started++
            _entries.update { it + (track.id to Entry(track, Phase.QUEUED)) }

            // The coroutine starts at once but suspends for a permit; with 5 permits and 8 tracks,
            // three entries stay QUEUED until earlier downloads finish.
            val job = scope.launch {
                permits.withPermit {
                    // If no entry exists for the id, the map is left unchanged rather than
                    // recreated.
                    _entries.update { map ->
                        map[track.id]?.let { map + (track.id to it.copy(phase = Phase.RUNNING)) } ?: map
                    }
                    // Error statuses do not stop collection, so the message kept is the last error
                    // seen or the exception's message.
                    var errorMessage: String? = null
                    try {
                        repository.downloadTrack(track).collect { status ->
                            when (status) {
                                is DownloadStatus.Progress -> _entries.update { map ->
                                    map[track.id]?.let {
                                        map + (track.id to it.copy(progress = status.progress))
                                    } ?: map
                                }
                                is DownloadStatus.Error ->
                                    errorMessage = status.exception.message ?: "Download failed"
                                else -> Unit
                            }
                        }
                    } catch (ce: CancellationException) {
                        // Rethrowing lets the job end as cancelled, so the final update below is
                        // skipped and the entry keeps its last phase.
                        throw ce
                    } catch (e: Exception) {
                        errorMessage = e.message ?: "Download failed"
                    }
                    // A failed entry keeps its last progress, e.g. 0.4 stays 0.4, while success
                    // forces it to 1.
                    _entries.update { map ->
                        val current = map[track.id] ?: Entry(track)
                        map + (track.id to current.copy(
                            phase = if (errorMessage == null) Phase.DONE else Phase.FAILED,
                            progress = if (errorMessage == null) 1f else current.progress,
                            message = errorMessage
                        ))
                    }
                }
            }
            // The job is stored only after launch returns, so it is in the map before the next
            // loop iteration checks it.
            jobs[track.id] = job
            // Removal on completion lets the same track be enqueued again once it finishes, fails
            // or is cancelled; only this job's own entry is removed, never a newer job's.
            job.invokeOnCompletion { jobs.remove(track.id, job) }
        }
        return started
    }

    /**
     * Returns false when the track already has an active job.
     */
    fun enqueue(track: Track): Boolean = enqueue(listOf(track)) > 0

    /** Drops the entry for [trackId] unless its download is still active. */
    fun forget(trackId: String) {
        // Without this check, an active download would keep updating and re-adding the entry it
        // belongs to.
        if (jobs[trackId]?.isActive == true) return
        _entries.update { it - trackId }
    }

    /**
     * Removes DONE and FAILED entries and keeps active ones.
     */
    fun clearFinished() {
        _entries.update { map ->
            map.filterValues { it.phase == Phase.QUEUED || it.phase == Phase.RUNNING }
        }
    }

    /** Human-readable batch summary, or null when there is nothing to say. */
    fun summary(): String? {
        val all = _entries.value.values
        val running = all.count { it.phase == Phase.RUNNING }
        val queued = all.count { it.phase == Phase.QUEUED }
        val failed = all.count { it.phase == Phase.FAILED }
        val done = all.count { it.phase == Phase.DONE }
        // Returns null when every entry is DONE or the map is empty; 3 done, 1 running and 2
        // failed gives "3 saved · 1 downloading · 2 failed".
        if (running == 0 && queued == 0 && failed == 0) return null
        return buildString {
            append("$done saved")
            if (running > 0) append(" · $running downloading")
            if (queued > 0) append(" · $queued waiting")
            if (failed > 0) append(" · $failed failed")
        }
    }
}
