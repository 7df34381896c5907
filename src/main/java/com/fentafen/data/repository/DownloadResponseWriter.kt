/*
 * Streams an HTTP response body into a partial file, checks the result, moves it to the final file
 * and stores the track as downloaded for offline use. The response is first rejected if it failed,
 * looks like text, or is too large for the free space. It is then copied in 64 KiB chunks while
 * progress goes to the repository's active-download map, the flow collector and a notification.
 * After copying, completeness, minimum size and text content are checked before promotion.
 * Outcomes go back to the caller through the shared Ref holders.
 */
package com.fentafen.data.repository

import android.os.SystemClock
import com.fentafen.data.local.db.DownloadState
import com.fentafen.data.local.db.TrackEntity
import com.fentafen.domain.model.Track
import com.fentafen.domain.repository.DownloadProgress
import com.fentafen.domain.repository.DownloadStatus
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.jvm.internal.Ref
import kotlinx.coroutines.flow.FlowCollector
import kotlinx.coroutines.flow.update
import okhttp3.Response

/**
 * filePromoted, downloadIv and completedDownload are Ref holders shared with the caller, so it can
 * see how far the download got even when invoke throws.
 */
internal class DownloadResponseWriter(
    private val repository: MusicRepositoryImpl,
    private val partFile: File,
    private val downloadIv: Ref.ObjectRef<String?>,
    private val finalFile: File,
    private val filePromoted: Ref.BooleanRef,
    private val track: Track,
    private val url: String,
    private val isLiked: Boolean,
    private val existing: TrackEntity?,
    private val completedDownload: Ref.ObjectRef<DownloadStatus.Success>,
    private val collector: FlowCollector<DownloadStatus>,
) {
    suspend operator fun invoke(response: Response) {
        if (!response.isSuccessful) throw IOException("Failed download: ${response.code}")
        val body = response.body ?: throw IOException("Empty response")
        val contentType = body.contentType()
        // A missing content type is accepted, because a null subtype is not in the set and the
        // type check is false.
        val rejectedContentType = contentType?.type == "text" || contentType?.subtype in setOf("json", "xml", "html")
        if (rejectedContentType) {
            throw IOException("Server returned ${contentType ?: "non-audio content"} instead of audio")
        }

        // contentLength is -1 when the size is not announced, which skips the space check below
        // and switches the loop to byte-count-only progress.
        val total = body.contentLength()
        // 250 MiB upper bound for an offline track
        if (total > 250L * 1024L * 1024L) {
            throw IOException("Track is too large to store offline")
        }
        // Keep 20 MiB of headroom beyond the announced size
        if (total > 0 && repository.context.filesDir.usableSpace <
            20L * 1024L * 1024L +
            total
        ) {
            throw IOException("Not enough storage. Free up space to download offline.")
        }

        val out = FileOutputStream(partFile)
        // Cleared before writing, so the IV stored below and returned in the success status is
        // whatever this holder contains once the copy ends.
        downloadIv.element = null
        val buffer = ByteArray(64 * 1024)
        var read: Int
        var downloaded = 0L
        // Starting at -1 lets the first chunk, in bucket 0, publish progress at once.
        var lastNotificationBucket = -1
        var lastProgressBucket = -1
        var lastProgressUpdateMs = 0L
        body.byteStream().use { input ->
            out.use {
            while (input.read(buffer).also { read = it } != -1) {
                out.write(buffer, 0, read)
                downloaded += read
                // Checked during the copy as well, because an unannounced length bypasses the
                // upfront size check.
                if (downloaded > 250L * 1024L * 1024L) {
                    throw IOException("Track exceeded the offline download size limit")
                }
                if (total <= 0) {
                    val now = SystemClock.elapsedRealtime()
                    // Unknown total: report the byte count at most every 250 ms
                    if (now - lastProgressUpdateMs >= 250) {
                        lastProgressUpdateMs = now
                        repository._activeDownloads.update {
                            it + (
                                track.id to
                                    DownloadProgress(
                                        track.id,
                                        0f,
                                        downloaded,
                                        0,
                                    )
                                )
                        }
                        collector.emit(DownloadStatus.Progress(0f, downloaded, 0))
                    }
                    // Skips the percentage and notification logic, so downloads of unknown size
                    // never update the notification.
                    continue
                }
                val progress = (downloaded.toFloat() / total.toFloat()).coerceIn(0f, 1f)
                val progressBucket = (progress * 100).toInt()
                val now = SystemClock.elapsedRealtime()
                // Progress is published when the whole percentage rises or 250 ms have passed,
                // which limits updates to about 100 plus timed refreshes.
                val shouldEmitLiveProgress =
                    progressBucket > lastProgressBucket || now - lastProgressUpdateMs >= 250
                if (shouldEmitLiveProgress) {
                    lastProgressBucket = progressBucket
                    lastProgressUpdateMs = now
                    repository._activeDownloads.update {
                        it + (
                            track.id to
                                DownloadProgress(
                                    track.id,
                                    progress,
                                    downloaded,
                                    total,
                                )
                            )
                    }
                    collector.emit(DownloadStatus.Progress(progress, downloaded, total))
                }
                // With the start value -1, the first notification comes at 4 percent, then 9, 14
                // and so on, plus one at 100.
                if (progressBucket >= lastNotificationBucket + 5 || progressBucket == 100) {
                    lastNotificationBucket = progressBucket
                    repository.updateDownloadProgressNotification(
                        track.id,
                        track.title,
                        progressBucket,
                    )
                }
            }
        }
        }
        // Only a known total can show a truncated body. A shorter stream of unknown size is judged
        // only by the minimum-size and text checks.
        if (total > 0 && downloaded < total) {
            throw IOException("Download incomplete: read $downloaded of $total bytes")
        }
        // Applies to every download. Any result under 64 KiB is treated as corrupt.
        if (downloaded < 64 * 1024) {
            throw IOException("Downloaded stream corrupted or too short ($downloaded bytes)")
        }
        if (looksLikeTextPayload(partFile)) {
            throw IOException("Server returned an error page instead of audio")
        }
        repository.promotePartialDownload(partFile, finalFile)
        // Set only after the promotion returns, so a thrown promotion leaves it false.
        filePromoted.element = true

        val localPath = finalFile.absolutePath
        // The stored timestamp is kept from an existing row when there is one, so re-downloading
        // does not reset it.
        repository.trackDao.insertTrack(
            TrackEntity(
                id = track.id,
                title = track.title,
                artist = track.artist,
                album = track.album,
                albumArtUrl = track.albumArtUrl,
                durationMs = track.durationMs,
                onlineUrl = url,
                localFilePath = localPath,
                encryptionIv = downloadIv.element,
                downloadState = DownloadState.COMPLETED_OFFLINE,
                isLiked = isLiked,
                timestamp = existing?.timestamp ?: System.currentTimeMillis(),
            )
        )
        // A null IV becomes an empty string in the success status.
        completedDownload.element = DownloadStatus.Success(localPath, downloadIv.element.orEmpty())
    }
}
