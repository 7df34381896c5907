package com.fentafen.data.local.db

import com.fentafen.domain.model.Track

/**
 * One track in a playlist, with the track details kept alongside so the playlist plays without
 * another lookup; position orders the playlist, lowest first.
 */
data class PlaylistTrackEntity(
    val playlistId: Long,
    val trackId: String,
    val position: Int,
    val title: String,
    val artist: String,
    val album: String,
    val albumArtUrl: String?,
    val durationMs: Long,
    val streamingUrl: String?
) {
    /**
     * Built only from the details copied when the track was added. Later changes to the track
     * elsewhere don't show here.
     */
    fun toTrack() = Track(
        id = trackId,
        title = title,
        artist = artist,
        album = album,
        albumArtUrl = albumArtUrl,
        durationMs = durationMs,
        streamingUrl = streamingUrl
    )
}
