/*
 * Adapts a database flow of track entities into a flow of domain tracks, translating each emitted
 * list as it arrives.
 */
package com.fentafen.data.repository

import com.fentafen.data.local.db.DownloadState
import com.fentafen.data.local.db.TrackEntity
import com.fentafen.domain.model.Track
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Maps liked track entities to tracks, all marked as liked.
 */
internal class LikedTracksFlow(
    private val upstream: Flow<List<TrackEntity>>
) : Flow<List<Track>> {
    /**
     * Each collect subscribes to upstream anew, and every upstream list yields one list of equal
     * size and order, with isDownloaded true only for COMPLETED_OFFLINE entities.
     */
    override suspend fun collect(collector: FlowCollector<List<Track>>) {
        // Emission runs inside upstream's collector, so a slow downstream suspends upstream too.
        upstream.collect { entities ->
            collector.emit(entities.map { entity ->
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
                    isLiked = true
                )
            })
        }
    }
}
