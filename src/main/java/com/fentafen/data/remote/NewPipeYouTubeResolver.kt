/*
 * Turns YouTube video IDs into playable media URLs and lists playlist contents through the NewPipe
 * extractor, with both calls running on Dispatchers.IO. Each call first initializes the extractor
 * once, with a downloader built on the given OkHttpClient; later calls keep the first client.
 * Stream resolution publishes a per-call budget through a thread-local that the downloader's
 * supplier reads. A cancellation hook on the coroutine's job marks that budget and cancels its
 * stored call. Failures are logged and returned as null, while cancellation is rethrown.
 */
package com.fentafen.data.remote

import android.util.Log
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.InternalCoroutinesApi
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import org.schabi.newpipe.extractor.NewPipe
import org.schabi.newpipe.extractor.playlist.PlaylistInfo
import org.schabi.newpipe.extractor.stream.StreamInfo
import org.schabi.newpipe.extractor.stream.StreamInfoItem

object NewPipeYouTubeResolver {
    private const val TAG = "NewPipeYouTubeResolver"
    /**
     * Time limit in milliseconds handed to each resolution's budget.
     */
    private const val TOTAL_RESOLUTION_TIMEOUT_MS = 4500L

    /**
     * Set only after NewPipe.init succeeds, so a failed init is retried on the next call.
     */
    @Volatile
    private var isInitialized = false
    /**
     * Read by the downloader's supplier on the thread making requests, so it is non-null only
     * while resolveStreamUrl has set it; threads started from that thread inherit it.
     */
    private val requestBudget = InheritableThreadLocal<NewPipeRequestBudget?>()

    @Synchronized
    fun init(okHttpClient: OkHttpClient) {
        // The synchronized method and this check together limit setup to one successful
        // NewPipe.init.
        if (!isInitialized) {
            try {
                NewPipe.init(NewPipeDownloader(okHttpClient) { requestBudget.get() })
                isInitialized = true
                Log.d(TAG, "NewPipeExtractor initialized successfully")
            } catch (e: Exception) {
                Log.e(TAG, "Failed to initialize NewPipeExtractor: ${e.message}", e)
            }
        }
    }

    @OptIn(InternalCoroutinesApi::class)
    suspend fun resolveStreamUrl(videoId: String, okHttpClient: OkHttpClient): String? {
        return withContext(Dispatchers.IO) {
            // Malformed IDs return null before initialization or any network access.
            if (!isValidYouTubeId(videoId)) {
                return@withContext null
            }
            val budget = NewPipeRequestBudget(TOTAL_RESOLUTION_TIMEOUT_MS)
            // Abort the in-flight request as soon as the coroutine is cancelled
            val requestCancellation =
                coroutineContext.job.invokeOnCompletion(
                    onCancelling = true,
                    invokeImmediately = true,
                ) { cause ->
                    if (cause != null) {
                        // Marks the budget cancelled, then atomically takes and cancels any stored
                        // call, so this handler and the finally block never cancel the same call
                        // twice.
                        budget.cancelled.set(true)
                        budget.activeCall.getAndSet(null)?.cancel()
                    }
                }
            try {
                init(okHttpClient)
                // Stops here if the job was cancelled while waiting on the synchronized init.
                currentCoroutineContext().ensureActive()
                // Must be set on this thread before StreamInfo.getInfo so the downloader finds the
                // budget.
                requestBudget.set(budget)
                val url = "https://www.youtube.com/watch?v=$videoId"
                Log.d(TAG, "Resolving stream URL for videoId: $videoId")

                val service = NewPipe.getService(0) // YouTube service
                val streamInfo = StreamInfo.getInfo(service, url)

                // Select the audio stream with the highest bitrate
                val audioStreams = streamInfo.audioStreams
                if (!audioStreams.isNullOrEmpty()) {
                    // Ties keep the first stream, so bitrates 128, 160, 160 select the first 160.
                    val bestAudio = audioStreams.maxByOrNull { it.bitrate } ?: audioStreams.first()
                    Log.d(TAG, "Successfully resolved an audio stream (bitrate: ${bestAudio.bitrate})")
                    bestAudio.content
                } else {
                    // Fallback to progressive video stream if audio-only unavailable
                    val videoStreams = streamInfo.videoStreams
                    if (!videoStreams.isNullOrEmpty()) {
                        // Takes the extractor's first video stream, not the highest quality.
                        val fallback = videoStreams.firstOrNull()
                        Log.d(TAG, "Fallback resolved a progressive video stream")
                        fallback?.content
                    } else {
                        Log.w(TAG, "No playable streams found for videoId: $videoId")
                        null
                    }
                }
            } catch (e: CancellationException) {
                // Rethrown so cancellation propagates instead of becoming a null result.
                throw e
            } catch (e: Exception) {
                // An exception caused by the hook aborting the request surfaces here as
                // cancellation rather than being logged.
                currentCoroutineContext().ensureActive()
                Log.e(TAG, "Exception resolving stream URL for videoId $videoId: ${e.message}", e)
                null
            } finally {
                // IO threads are pooled, so the budget is removed to keep later tasks on this
                // thread from seeing it; then any leftover call is cancelled and the hook
                // detached.
                requestBudget.remove()
                budget.activeCall.getAndSet(null)?.cancel()
                requestCancellation.dispose()
            }
        }
    }

    suspend fun extractPlaylist(playlistUrl: String, okHttpClient: OkHttpClient): ExtractedPlaylist? {
        return withContext(Dispatchers.IO) {
            try {
                init(okHttpClient)
                Log.d(TAG, "Extracting playlist: $playlistUrl")
                val service = NewPipe.getService(0)
                // No budget is set here, so the downloader's supplier sees null.
                val playlistInfo = PlaylistInfo.getInfo(service, playlistUrl)

                ExtractedPlaylist(
                    title = playlistInfo.name ?: "",
                    items = playlistInfo.relatedItems
                        ?.filterIsInstance<StreamInfoItem>()
                        ?.map { item ->
                            ExtractedPlaylistItem(
                                id = item.url.substringAfter("v=").substringBefore("&"),
                                title = item.name ?: "",
                                artist = item.uploaderName.orEmpty().ifBlank { "Unknown artist" },
                                durationSeconds = item.duration,
                                thumbnailUrl = item.thumbnails.firstOrNull()?.url ?: ""
                            )
                        } ?: emptyList(),
                )
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                Log.e(TAG, "Exception extracting playlist $playlistUrl: ${e.message}", e)
                null
            }
        }
    }

    data class ExtractedPlaylist(
        val title: String,
        val items: List<ExtractedPlaylistItem>
    )

    data class ExtractedPlaylistItem(
        val id: String,
        val title: String,
        val artist: String,
        val durationSeconds: Long,
        val thumbnailUrl: String?,
    )
}
