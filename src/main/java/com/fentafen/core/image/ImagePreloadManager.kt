/*
 * Warms Coil's memory and disk caches with album artwork in the background. Callers submit
 * track/URL pairs. Each call deduplicates and caps them, resolves each to one candidate URL and
 * offers it to a shared queue. The first submit starts two long-lived workers, each woken through
 * its own conflated channel. The workers pause while NetworkFocusManager says background network
 * work must yield. A load that is in flight when focus shifts is cancelled and its item requeued.
 * trim shrinks the shared queue and interceptor.
 */
package com.fentafen.core.image

import android.content.Context
import android.util.Log
import coil.Coil
import coil.request.CachePolicy
import coil.request.ImageRequest
import coil.request.SuccessResult
import coil.size.Precision
import com.fentafen.core.network.NetworkFocusManager
import com.fentafen.domain.model.Track
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.channels.Channel
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

/** Bounded background artwork warmer. */
object ImagePreloadManager {
    /**
     * Per-call caps on distinct candidate URLs; playlist artwork uses a literal cap of 24 instead.
     */
    private const val IMMEDIATE_BATCH = 16
    private const val TAB_BATCH = 96
    private const val BACKGROUND_BATCH = 128
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val queue = ArtworkPreloadQueue()
    /**
     * Conflated, so any number of trySend calls leave at most one pending wakeup, and trySend
     * never suspends.
     */
    internal val immediateSignal = Channel<Unit>(Channel.CONFLATED)
    internal val backgroundSignal = Channel<Unit>(Channel.CONFLATED)
    internal val artworkInterceptor = ArtworkRequestInterceptor()
    @Volatile private var started = false

    fun trim() {
        queue.trim()
        artworkInterceptor.trim()
    }

    fun preloadImmediate(context: Context, urls: List<String>) = submit(
        context,
        urls.asSequence().map { null to it },
        IMMEDIATE_BATCH,
        immediate = true,
    )

    fun preloadBackground(context: Context, urls: List<String>) = submit(
        context,
        urls.asSequence().map { null to it },
        BACKGROUND_BATCH,
        immediate = false,
    )

    fun warmHomeAndExplore(
        context: Context,
        homeTracks: Iterable<Track>,
        exploreTracks: Iterable<Track>,
        playlistArtworkUrls: Iterable<String> = emptyList(),
    ) {
        submit(context, homeTracks.asSequence().map { it.id to it.albumArtUrl }, TAB_BATCH, false)
        submit(context, exploreTracks.asSequence().map { it.id to it.albumArtUrl }, TAB_BATCH, false)
        submit(context, playlistArtworkUrls.asSequence().map { null to it }, 24, false)
    }

    private fun submit(
        context: Context,
        artwork: Sequence<Pair<String?, String?>>,
        limit: Int,
        immediate: Boolean,
    ) {
        val seenCacheKeys = HashSet<String>()
        // Scans at most four times the cap. For TAB_BATCH that means up to 384 pairs, stopping
        // additions at 96 distinct keys. Duplicates and pairs without a candidate don't count
        // toward the cap.
        artwork.take(limit * 4).forEach { (trackId, albumArtUrl) ->
            if (seenCacheKeys.size >= limit) return@forEach
            artworkInterceptor.register(trackId, albumArtUrl)
            val candidate = ArtworkUrlPolicy.candidates(trackId, albumArtUrl).firstOrNull()
                ?: return@forEach
            if (seenCacheKeys.add(candidate)) {
                queue.offer(PendingArtwork(candidate, trackId, immediate))
            }
        }
        // The workers outlive this call, so they keep the application context rather than the
        // caller's.
        val appContext = context.applicationContext
        start(appContext)
        // Both workers are woken; one that finds nothing suitable simply waits again.
        immediateSignal.trySend(Unit)
        backgroundSignal.trySend(Unit)
    }

    @Synchronized
    private fun start(context: Context) {
        if (started) return
        started = true
        // SupervisorJob keeps a failure in one worker from cancelling the other; the first worker
        // polls with immediateOnly set.
        scope.launch { work(context, immediateOnly = true, signal = immediateSignal) }
        scope.launch { work(context, immediateOnly = false, signal = backgroundSignal) }
    }

    private suspend fun work(
        context: Context,
        immediateOnly: Boolean,
        signal: Channel<Unit>,
    ) {
        while (true) {
            if (NetworkFocusManager.shouldYieldBackgroundNetwork()) {
                // Suspends until the focus flow reports that yielding is no longer needed.
                NetworkFocusManager.currentFocus.first {
                    !NetworkFocusManager.shouldYieldBackgroundNetwork()
                }
                delay(300L) // short pause before resuming the warmer
            }
            val item = queue.poll(immediateOnly)
            if (item == null) {
                // A signal sent while this worker was busy stays buffered, so work queued
                // meanwhile is not missed.
                signal.receive()
                continue
            }
            val outcome = try {
                load(context, item)
            } catch (e: CancellationException) {
                queue.finish(item, success = false, countFailure = true)
                throw e
            } catch (_: Exception) {
                Log.d(TAG, "Artwork warmup failed; a later batch can retry")
                queue.finish(item, success = false, countFailure = true)
                delay(if (item.immediate) 30L else 200L)
                continue
            } catch (e: Throwable) {
                queue.finish(item, success = false, countFailure = true)
                throw e
            }
            // true means success, false means a counted failure, and null (yielded) counts as
            // neither and requeues the item.
            queue.finish(item, success = outcome == true, countFailure = outcome == false)
            if (outcome == null) {
                queue.offer(item)
                immediateSignal.trySend(Unit)
                backgroundSignal.trySend(Unit)
            }
            // Paces loads: 30 ms after immediate items, 200 ms after background ones.
            delay(if (item.immediate) 30L else 200L)
        }
    }

    /** Returns null when background network work has to yield; the item is then requeued. */
    private suspend fun load(context: Context, item: PendingArtwork): Boolean? = coroutineScope {
        if (NetworkFocusManager.shouldYieldBackgroundNetwork()) return@coroutineScope null
        val request = ImageRequest.Builder(context)
            .data(item.url)
            .setParameter(ArtworkUrlPolicy.TRACK_ID_PARAMETER, item.trackId, memoryCacheKey = null)
            .size(ArtworkUrlPolicy.PRELOAD_SIZE_PX)
            .precision(Precision.INEXACT)
            .memoryCachePolicy(CachePolicy.ENABLED)
            .diskCachePolicy(CachePolicy.ENABLED)
            .crossfade(false)
            .build()
        val loading = async { Coil.imageLoader(context).execute(request) }
        // Watches focus during the load and cancels only the request when playback needs the
        // network.
        val playbackWatcher = launch {
            NetworkFocusManager.currentFocus.first {
                NetworkFocusManager.shouldYieldBackgroundNetwork()
            }
            loading.cancel()
        }
        try {
            loading.await() is SuccessResult
        } catch (_: CancellationException) {
            // Rethrows if this coroutine itself was cancelled; otherwise the watcher cancelled the
            // load and the result is null.
            ensureActive()
            null
        } finally {
            // coroutineScope waits for its children, so the watcher must be cancelled for load to
            // return.
            playbackWatcher.cancel()
        }
    }

    private const val TAG = "ImagePreloadManager"
}
