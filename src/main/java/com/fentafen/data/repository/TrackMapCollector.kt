/*
 * Maps each emitted list of track rows to the Track for trackId and forwards it, or null,
 * downstream, with one emit per list.
 */
package com.fentafen.data.repository

import com.fentafen.data.local.db.DownloadState
import com.fentafen.data.local.db.TrackEntity
import com.fentafen.domain.model.Track

import kotlinx.coroutines.flow.FlowCollector

internal class TrackMapCollector(
    private val collector: FlowCollector<Track?>,
    private val trackId: String
) : FlowCollector<List<TrackEntity>> {
    /**
     * If rows share an id, firstOrNull keeps the first. isDownloaded is true only for
     * COMPLETED_OFFLINE, even when localFilePath is set.
     */
    override suspend fun emit(value: List<TrackEntity>) {
        // If no row has trackId, null is emitted rather than skipped, so collectors see the track
        // disappear.
        val result = value.firstOrNull { it.id == trackId }?.let { entity ->
            Track(
                id = entity.id,
                title = entity.title,
                artist = entity.artist,
                album = entity.album,
                albumArtUrl = entity.albumArtUrl,
                durationMs = entity.durationMs,
                streamingUrl = entity.onlineUrl,
                localFilePath = entity.localFilePath,
                isDownloaded = entity.downloadState == DownloadState.COMPLETED_OFFLINE,
                encryptionIv = entity.encryptionIv,
                isLiked = entity.isLiked
            )
        }
        // Nothing is deduplicated here, so an unchanged track is emitted again with each list.
        collector.emit(result)
    }

}
