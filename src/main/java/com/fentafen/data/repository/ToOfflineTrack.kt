/*
 * Maps a stored track row to the domain Track for offline play, always marking it downloaded and
 * taking the stream URL from onlineUrl; streamUrlExpiresAt stays at its default null.
 */
package com.fentafen.data.repository

import com.fentafen.data.local.db.TrackEntity
import com.fentafen.domain.model.Track

internal fun TrackEntity.toOfflineTrack(): Track {
    return Track(
        id = this.id,
        title = this.title,
        artist = this.artist,
        album = this.album,
        albumArtUrl = this.albumArtUrl,
        durationMs = this.durationMs,
        streamingUrl = this.onlineUrl,
        localFilePath = this.localFilePath,
        isDownloaded = true,
        encryptionIv = this.encryptionIv,
        isLiked = this.isLiked
    )
}
